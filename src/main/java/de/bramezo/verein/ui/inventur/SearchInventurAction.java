/*
 * Workbench action that lets the user pick an existing inventory count and opens it in
 * InventurDialog. It loads all counts not marked deleted and lists them in a single-selection
 * dialog that shows each count by its date. It then reloads the chosen count in full, together
 * with its items, in a second transaction before opening the editor. It subscribes to session
 * events in init and is enabled only for sessions with read permission on devices.
 */
package de.bramezo.verein.ui.inventur;

import de.bramezo.authentication.SessionEvent;
import de.bramezo.authentication.SessionListener;
import de.bramezo.authentication.SessionManager;
import de.bramezo.gui.renderer.AbstractMultiRenderer;
import de.bramezo.gui.selection.DefaultSelectionModel;
import de.bramezo.gui.selection.SelectionDialog;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;
import de.bramezo.verein.inventur.Inventur;
import de.bramezo.verein.rcp.service.Utilities;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;
import java.util.List;

public class SearchInventurAction extends WorkbenchWindowAction implements SessionListener
{
	class InventurRenderer extends AbstractMultiRenderer<Inventur>
	{
		@Override
		public String toString(Inventur object)
		{
			// String concatenation shows a missing date as "null" instead of throwing.
			return ""+object.getDatum().getValue();
		}
		
	}

	private static final Log	LOG	= Log.getLogger(SearchInventurAction.class);

	public SearchInventurAction()
	{
		super(Localize.getString("SearchInventurAction.title.text"));
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		WorkbenchWindow window = Workbench.getActiveWindow();
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			List<Inventur> inventuren = em.getByConditionAsList(Inventur.class, "deleted=false", 0);
			em.closeTransaction();

			DefaultSelectionModel<Inventur> model = new DefaultSelectionModel<Inventur>(Localize.getString("inventur.selection.header.text"), Inventur.class);
			model.setData(inventuren);
			SelectionDialog<Inventur> dlg = new SelectionDialog<Inventur>(window, model);
			dlg.setCellRenderer(Inventur.class, new InventurRenderer());
			dlg.setSingleSelection(true);
			dlg.setVisible(true);
			// A negative row means nothing was chosen and nothing more happens. Otherwise the row
			// is used directly as an index into inventuren.
			int row = dlg.getSelectedRow();
			if(row >= 0)
			{
				InventurDialog idlg = new InventurDialog();
				Inventur inv = inventuren.get(row);
				em.startTransaction();
				// Reloading the count at unlimited depth and fetching its items share one
				// transaction, which is closed before the editor is shown.
				inv = em.getDeep(inv, Integer.MAX_VALUE);
				idlg.setInventur(inv, Utilities.getInventurItems(inv.getId()));
				em.closeTransaction();
				idlg.pack();
				idlg.setLocationRelativeTo(window);
				idlg.setVisible(true);
			}
		}
		catch (Exception ex)
		{
			// Errors from either transaction are logged and rolled back; no message is shown to
			// the user here.
			LOG.error("", ex);
			try
			{
				em.rollbackTransaction();
			}
			catch (PersistenceException e)
			{
				LOG.error("", e);
			}
		}

	}

	@Override
	public void init(WorkbenchWindow window)
	{
		SessionManager.getInstance().addSessionListener(this);
	}

	@Override
	public void sessionStarted(SessionEvent evt)
	{
		// Browsing needs only read permission. Whether the count can be edited in the dialog
		// depends on its closed flag and on admin permission.
		boolean enabled = SessionManager.isAccessAllowed(Constants.READ_GERAET_PERMISSION);
		setEnabled(enabled);
		if(enabled)
			putValue(SHORT_DESCRIPTION, null);
		else
			putValue(SHORT_DESCRIPTION, Localize.getString("readGeraetPermission.missing.text"));
	}

	@Override
	public void sessionInvalidated(SessionEvent evt)
	{
	}

}
