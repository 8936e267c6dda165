package de.bramezo.verein.ui.mitglied;

import de.bramezo.authentication.SessionEvent;
import de.bramezo.authentication.SessionListener;
import de.bramezo.authentication.SessionManager;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.selection.DefaultSelectionModel;
import de.bramezo.gui.selection.SelectionDialog;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.util.Utilities;
import de.bramezo.validation.ui.VComboBox;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.objects.Status;
import de.bramezo.verein.rcp.service.VereinsServiceHandler;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Searches members and opens each one picked in its MitgliedEditor. Enabled by the read
 * permission.
 */
public class SearchMitgliedAction extends WorkbenchWindowAction implements SessionListener
{
	private static final Log LOG = Log.getLogger(SearchMitgliedAction.class);

	public SearchMitgliedAction()
	{
		super(Localize.getString("SearchMitgliedAction.title.text"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		WorkbenchWindow window = Workbench.getActiveWindow();
		for(Mitglied m : searchMitglieder(false, false))
		{
			window.addEditor(MitgliedEditor.ID, m);
		}
	}

	/**
	 * Asks for first name and last name (each the beginning, in any case), member number and
	 * status, then lets the user pick among the members found that are not deleted.
	 * 
	 * @return the members picked, none when OK was pressed without a pick; on cancel null if
	 *         allowNonSelection, else an empty list
	 */
	public static List<Mitglied> searchMitglieder(boolean singleSelection, boolean allowNonSelection)
	{
		List<Mitglied> selected = allowNonSelection ? null : new ArrayList<Mitglied>();
		WorkbenchWindow window = Workbench.getActiveWindow();
		Mitglied template = new Mitglied();
		int ret = JOptionPane.showConfirmDialog(window, createSearchPanel(template), Localize.getString("SearchMitgliedAction.title.text"), JOptionPane.OK_CANCEL_OPTION);
		if(ret != JOptionPane.OK_OPTION)
		{
			return selected;
		}
		List<Mitglied> mitglieder = findMitglieder(template);
		Collections.sort(mitglieder);
		DefaultSelectionModel<Mitglied> model = new DefaultSelectionModel<Mitglied>(Localize.getString("mitglied.name.text"), Mitglied.class);
		model.setData(mitglieder);
		SelectionDialog<Mitglied> dlg = new SelectionDialog<Mitglied>(window, model);
		dlg.setTitle(Localize.getString("SearchMitgliedAction.title.text"));
		dlg.setCellRenderer(Mitglied.class, new MitgliedRenderer());
		dlg.setSingleSelection(singleSelection);
		dlg.setAllowNonSelection(allowNonSelection);
		dlg.setVisible(true);
		if(dlg.isClosedWithOK())
		{
			selected = new ArrayList<Mitglied>();
			// The dialog does not sort, so its rows index the list it shows.
			for(int row : dlg.getSelectedRows())
			{
				selected.add(mitglieder.get(row));
			}
		}
		return selected;
	}

	/**
	 * The search fields, bound to the template's values; the status list starts with "any".
	 */
	private static PartitionedPanel createSearchPanel(Mitglied template)
	{
		ValidationComponentCreator cc = new ValidationComponentCreator();
		PartitionedPanel panel = new PartitionedPanel(2);
		panel.add(new JLabel(Localize.getString("vorname.text")));
		VTextField vorname = cc.createVTextField(20);
		vorname.setValidateableObject(template.getVorname());
		panel.add(vorname);
		panel.add(new JLabel(Localize.getString("nachname.text")));
		VTextField nachname = cc.createVTextField(20);
		nachname.setValidateableObject(template.getNachname());
		panel.add(nachname);
		panel.add(new JLabel(Localize.getString("mitgliedsnummer.text")));
		VTextField mitgliedsnummer = cc.createVTextField(10);
		mitgliedsnummer.setValidateableObject(template.getMitgliedsnummer());
		panel.add(mitgliedsnummer);
		panel.add(new JLabel(Localize.getString("status.text")));
		VComboBox<Status> status = cc.createVComboBox();
		status.setRenderer(new StatusRenderer(""));
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			List<Status> stati = em.getByConditionAsList(Status.class, "", Integer.MAX_VALUE);
			em.closeTransaction();
			Utilities.filterDeleted(stati);
			Collections.sort(stati);
			stati.add(0, null);
			ValidationComponentCreator.fillComboBox(status, stati);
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
		status.setValidateableObject(template.getStatus());
		panel.add(status);
		return panel;
	}

	/**
	 * The members not deleted that match every field set in the template, as the club service
	 * finds them for the logged-in user; none on an error.
	 */
	private static List<Mitglied> findMitglieder(Mitglied template)
	{
		try
		{
			return new VereinsServiceHandler().findMitglieder(SessionManager.getInstance().getInteractiveSession().getId(), template);
		}
		catch(Exception e)
		{
			LOG.error("", e);
			return new ArrayList<Mitglied>();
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
		boolean enabled = SessionManager.isAccessAllowed(Constants.READ_MITGLIED_PERMISSION);
		setEnabled(enabled);
		putValue(SHORT_DESCRIPTION, enabled ? null : Localize.getString("readMitgliedPermission.missing.text"));
	}

	@Override
	public void sessionInvalidated(SessionEvent evt)
	{
	}
}
