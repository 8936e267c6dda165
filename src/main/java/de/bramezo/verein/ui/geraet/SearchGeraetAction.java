package de.bramezo.verein.ui.geraet;

import de.bramezo.authentication.SessionEvent;
import de.bramezo.authentication.SessionListener;
import de.bramezo.authentication.SessionManager;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.renderer.AbstractMultiRenderer;
import de.bramezo.gui.selection.DefaultSelectionModel;
import de.bramezo.gui.selection.SelectionDialog;
import de.bramezo.log.Log;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.verein.geraet.Geraet;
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
 * Searches devices and opens each one picked in its GeraetEditor. Enabled by the read permission.
 */
public class SearchGeraetAction extends WorkbenchWindowAction implements SessionListener
{
	private static final Log LOG = Log.getLogger(SearchGeraetAction.class);

	/**
	 * A device as its name and inventory number.
	 */
	static class GeraetSelectionRenderer extends AbstractMultiRenderer<Geraet>
	{
		@Override
		public String toString(Geraet object)
		{
			String text = new GeraetRenderer().toString(object);
			if(object.getInventarnummer().isNotEmpty())
			{
				text += " (" + object.getInventarnummer().getValue() + ")";
			}
			return text;
		}
	}

	public SearchGeraetAction()
	{
		super(Localize.getString("SearchGeraetAction.title.text"));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		WorkbenchWindow window = Workbench.getActiveWindow();
		for(Geraet g : search(false, false))
		{
			window.addEditor(GeraetEditor.ID, g);
		}
	}

	/**
	 * Lets the user pick one device.
	 * 
	 * @return null on cancel, the device picked, or none when OK was pressed without a pick
	 */
	public static List<Geraet> searchGeraete()
	{
		return search(true, true);
	}

	/**
	 * Asks for name, type and inventory number (each the beginning, in any case), then lets the
	 * user pick among the devices found that are not deleted. On cancel null if allowNonSelection,
	 * else an empty list.
	 */
	private static List<Geraet> search(boolean singleSelection, boolean allowNonSelection)
	{
		List<Geraet> selected = allowNonSelection ? null : new ArrayList<Geraet>();
		WorkbenchWindow window = Workbench.getActiveWindow();
		Geraet template = new Geraet();
		ValidationComponentCreator cc = new ValidationComponentCreator();
		PartitionedPanel panel = new PartitionedPanel(2);
		panel.add(new JLabel(Localize.getString("geraet.bezeichnung.text")));
		VTextField bezeichnung = cc.createVTextField(20);
		bezeichnung.setValidateableObject(template.getBezeichnung());
		panel.add(bezeichnung);
		panel.add(new JLabel(Localize.getString("geraet.typ.text")));
		VTextField typ = cc.createVTextField(20);
		typ.setValidateableObject(template.getTyp());
		panel.add(typ);
		panel.add(new JLabel(Localize.getString("geraet.inventarnummer.text")));
		VTextField inventarnummer = cc.createVTextField(20);
		inventarnummer.setValidateableObject(template.getInventarnummer());
		panel.add(inventarnummer);
		int ret = JOptionPane.showConfirmDialog(window, panel, Localize.getString("SearchGeraetAction.title.text"), JOptionPane.OK_CANCEL_OPTION);
		if(ret != JOptionPane.OK_OPTION)
		{
			return selected;
		}
		List<Geraet> geraete = findGeraete(template);
		Collections.sort(geraete);
		DefaultSelectionModel<Geraet> model = new DefaultSelectionModel<Geraet>(Localize.getString("geraet.text"), Geraet.class);
		model.setData(geraete);
		SelectionDialog<Geraet> dlg = new SelectionDialog<Geraet>(window, model);
		dlg.setTitle(Localize.getString("SearchGeraetAction.title.text"));
		dlg.setCellRenderer(Geraet.class, new GeraetSelectionRenderer());
		dlg.setSingleSelection(singleSelection);
		dlg.setAllowNonSelection(allowNonSelection);
		dlg.setVisible(true);
		if(dlg.isClosedWithOK())
		{
			selected = new ArrayList<Geraet>();
			for(int row : dlg.getSelectedRows())
			{
				selected.add(geraete.get(row));
			}
		}
		return selected;
	}

	/**
	 * The devices not deleted that match every field set in the template, as the club service
	 * finds them for the logged-in user; none on an error.
	 */
	private static List<Geraet> findGeraete(Geraet template)
	{
		try
		{
			return new VereinsServiceHandler().findGeraet(SessionManager.getInstance().getInteractiveSession().getId(), template);
		}
		catch(Exception e)
		{
			LOG.error("", e);
			return new ArrayList<Geraet>();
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
		boolean enabled = SessionManager.isAccessAllowed(Constants.READ_GERAET_PERMISSION);
		setEnabled(enabled);
		putValue(SHORT_DESCRIPTION, enabled ? null : Localize.getString("readGeraetPermission.missing.text"));
	}

	@Override
	public void sessionInvalidated(SessionEvent evt)
	{
	}
}
