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
		List<Mitglied> mitglieder = new ArrayList<Mitglied>();
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			mitglieder = em.getByConditionAsList(Mitglied.class, "deleted != true", Integer.MAX_VALUE);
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
			mitglieder.removeAll(current);
		}
		Collections.sort(mitglieder);
		DefaultSelectionModel<Mitglied> model = new DefaultSelectionModel<Mitglied>(Localize.getString("teilnehmer.text"), Mitglied.class);
		model.setData(mitglieder);
		SelectionDialog<Mitglied> dlg = new SelectionDialog<Mitglied>(Workbench.getActiveWindow(), model);
		dlg.setTitle(Localize.getString("teilnehmer.text"));
		dlg.setCellRenderer(Mitglied.class, new MitgliedRenderer());
		dlg.setSingleSelection(false);
		dlg.setVisible(true);
		if(!dlg.isClosedWithOK())
		{
			return null;
		}
		List<Mitglied> selected = new ArrayList<Mitglied>();
		for(int row : dlg.getSelectedRows())
		{
			selected.add(mitglieder.get(row));
		}
		return selected;
	}
}
