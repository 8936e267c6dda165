/*
 * Workbench action that starts a new inventory count. It loads every device not marked deleted,
 * builds an unsaved count with one item per device set to unknown status and dated today, and
 * opens InventurDialog on it. Nothing is stored here; storing happens only if the user confirms
 * with OK in the dialog. In init the action registers for session events, and it enables itself
 * when a session starts with write permission on devices.
 */
package de.bramezo.verein.ui.inventur;

import de.bramezo.authentication.SessionEvent;
import de.bramezo.authentication.SessionListener;
import de.bramezo.authentication.SessionManager;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.inventur.Inventur;
import de.bramezo.verein.inventur.InventurItem;
import de.bramezo.verein.inventur.InventurItemStatus;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class NewInventurAction extends WorkbenchWindowAction implements SessionListener
{
	private static final Log	LOG	= Log.getLogger(NewInventurAction.class);

	public NewInventurAction()
	{
		super(Localize.getString("NewInventurAction.title.text"));
	}

	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		WorkbenchWindow window = Workbench.getActiveWindow();
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			// The query runs in its own short transaction. If anything fails, the catch logs the
			// error and rolls back.
			List<Geraet> geraete = em.getByConditionAsList(Geraet.class, "deleted=false", 0);
			em.closeTransaction();
			List<InventurItem> items = new ArrayList<InventurItem>();
			Inventur inventur = new Inventur();
			for(int i = 0; i < geraete.size(); i++)
			{
				Geraet geraet = geraete.get(i);
				InventurItem item = new InventurItem(inventur, geraet);
				// Every new item starts as unknown. An empty device list gives a dialog with an
				// empty table.
				item.getStatus().setValue(InventurItemStatus.UNBEKANNT);
				items.add(item);
			}
			GregorianCalendar gcal = new GregorianCalendar();
			// Truncates the current local time to midnight, so 14:37:12.345 becomes 00:00:00.000
			// of the same day.
			gcal.set(GregorianCalendar.HOUR_OF_DAY, 0);
			gcal.set(GregorianCalendar.MINUTE, 0);
			gcal.set(GregorianCalendar.SECOND, 0);
			gcal.set(GregorianCalendar.MILLISECOND, 0);
			inventur.getDatum().setValue(gcal.getTime());
			InventurDialog dlg = new InventurDialog();
			// Passing the prebuilt items stops setInventur from loading items by id.
			dlg.setInventur(inventur,items);
			dlg.pack();
			dlg.setLocationRelativeTo(window);
			dlg.setVisible(true);
		}
		catch (Exception ex)
		{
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
		boolean enabled = SessionManager.isAccessAllowed(Constants.WRITE_GERAET_PERMISSION);
		setEnabled(enabled);
		// Without permission the action is disabled and its tooltip explains why. With permission
		// the tooltip is cleared.
		if(enabled)
			putValue(SHORT_DESCRIPTION, null);
		else
			putValue(SHORT_DESCRIPTION, Localize.getString("writeGeraetPermission.missing.text"));
	}

	@Override
	public void sessionInvalidated(SessionEvent evt)
	{
	}

}
