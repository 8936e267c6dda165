package de.bramezo.uiapplication;

import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.AbstractEditorPage;
import de.bramezo.util.Utilities;

import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;

/**
 * The component factory of the screens. Built for an editor page, the components it creates mark
 * that page dirty when edited.
 */
public class ValidationComponentCreator extends de.bramezo.validation.ui.ValidationComponentCreator
{
	public ValidationComponentCreator()
	{
		super();
	}

	public ValidationComponentCreator(AbstractEditorPage<?> page)
	{
		super(page.getDirtyKeyListener(), page.getDirtyActionListener());
	}

	/**
	 * Fills the combo box with every stored object of the class that is not marked deleted, sorted
	 * when the objects are Comparable. Runs inside the caller's transaction.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void fillComboBox(JComboBox comboBox, Class<?> cls) throws PersistenceException
	{
		List data = EntityManager.getDefaultEntityManager().getByConditionAsList(cls, "", Integer.MAX_VALUE);
		Utilities.filterDeleted(data);
		if(data.size() > 0 && data.get(0) instanceof Comparable)
		{
			Collections.sort(data);
		}
		fillComboBox(comboBox, data);
	}
}
