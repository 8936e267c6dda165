package de.bramezo.verein.ui.dienst;

import de.bramezo.gui.selection.DefaultSelectionModel;
import de.bramezo.gui.selection.SelectionDialog;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.ui.Localize;
import de.bramezo.verein.ui.mitglied.MitgliedRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.TableCellRenderer;

/**
 * Picks the participants of a duty among the members not deleted that are not yet taking part.
 */
public class TeilnehmerDialog
{
	private static final Log LOG = Log.getLogger(TeilnehmerDialog.class);

	/**
	 * @param current the duty's participants; null for none
	 * @param zielgruppe the duty's target group
	 * @return the members picked, or null when cancelled
	 */
	public static List<Mitglied> showDialog(List<Mitglied> current, Zielgruppe zielgruppe)
	{
		return pick(Mitglied.class, current, Localize.getString("teilnehmer.text"), new MitgliedRenderer());
	}

	/**
	 * Shows the objects of the class that are not deleted and not in current, sorted; returns those
	 * picked, or null when cancelled.
	 */
	static <T extends Comparable<? super T>> List<T> pick(Class<T> clazz, List<T> current, String title, TableCellRenderer renderer)
	{
		List<T> list = new ArrayList<T>();
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			list = em.getByConditionAsList(clazz, "deleted != true", Integer.MAX_VALUE);
			em.closeTransaction();
		}
		catch(PersistenceException e)
		{
			LOG.error("", e);
			try
			{
				em.rollbackTransaction();
			}
			catch(PersistenceException e1)
			{
				LOG.error("", e1);
			}
		}
		if(current != null)
		{
			list.removeAll(current);
		}
		Collections.sort(list);
		DefaultSelectionModel<T> model = new DefaultSelectionModel<T>(title, clazz);
		model.setData(list);
		SelectionDialog<T> dlg = new SelectionDialog<T>(Workbench.getActiveWindow(), model);
		dlg.setTitle(title);
		dlg.setCellRenderer(clazz, renderer);
		dlg.setSingleSelection(false);
		dlg.setVisible(true);
		if(!dlg.isClosedWithOK())
		{
			return null;
		}
		List<T> selected = new ArrayList<T>();
		for(int row : dlg.getSelectedRows())
		{
			selected.add(list.get(row));
		}
		return selected;
	}
}
