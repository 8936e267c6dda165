package de.bramezo.verein.ui.dienst;

import de.bramezo.gui.selection.DefaultSelectionModel;
import de.bramezo.gui.selection.SelectionDialog;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.verein.dienst.Zielgruppe;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.ui.Localize;
import de.bramezo.verein.ui.geraet.GeraetRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picks the devices used in a duty among the devices not deleted that are not yet listed.
 */
public class GeraeteDialog
{
	private static final Log LOG = Log.getLogger(GeraeteDialog.class);

	/**
	 * @param current the duty's devices; null for none
	 * @param zielgruppe the duty's target group
	 * @return the devices picked, or null when cancelled
	 */
	public static List<Geraet> showDialog(List<Geraet> current, Zielgruppe zielgruppe)
	{
		List<Geraet> geraete = new ArrayList<Geraet>();
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			geraete = em.getByConditionAsList(Geraet.class, "deleted != true", Integer.MAX_VALUE);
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
			geraete.removeAll(current);
		}
		Collections.sort(geraete);
		DefaultSelectionModel<Geraet> model = new DefaultSelectionModel<Geraet>(Localize.getString("geraete.text"), Geraet.class);
		model.setData(geraete);
		SelectionDialog<Geraet> dlg = new SelectionDialog<Geraet>(Workbench.getActiveWindow(), model);
		dlg.setTitle(Localize.getString("geraete.text"));
		dlg.setCellRenderer(Geraet.class, new GeraetRenderer());
		dlg.setSingleSelection(false);
		dlg.setVisible(true);
		if(!dlg.isClosedWithOK())
		{
			return null;
		}
		List<Geraet> selected = new ArrayList<Geraet>();
		for(int row : dlg.getSelectedRows())
		{
			selected.add(geraete.get(row));
		}
		return selected;
	}
}
