/*
 * Editor page for the list of EhrungVerleihung entries held in a member's EhrungErweiterung.
 * setData sorts that list by date and shows it through an EhrungTableModel. The table's ADD,
 * REMOVE and EDIT commands change rows through that model and mark the page dirty, with
 * EhrungVerleihungPanel dialogs for single entries. cancel calls reset on the list and on each
 * entry's validateable objects.
 */
package de.bramezo.verein.ui.ehrung;

import de.bramezo.gui.ModifiableTable;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.selection.DefaultSelectionModel;
import de.bramezo.gui.selection.SelectionDialog;
import de.bramezo.gui.selection.SelectionModel;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.AbstractEditorPage;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.validation.objects.VList;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.ehrung.Ehrung;
import de.bramezo.verein.ehrung.EhrungErweiterung;
import de.bramezo.verein.ehrung.EhrungVerleihung;
import de.bramezo.verein.ui.Localize;

import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.table.TableModel;

public class EhrungPage extends AbstractEditorPage<Mitglied> implements ActionListener
{
	private static final Log LOG = Log.getLogger(EhrungPage.class);
	private ModifiableTable<EhrungVerleihung> table;

	private JButton add;
	private JButton remove;
	private JButton edit;

	public EhrungPage()
	{
		setTitle(Localize.getString("EhrungPage.title.text"));
		createViews();
	}

	@Override
	public void setData(Mitglied data)
	{
		super.setData(data);
		EhrungErweiterung lme = data.getErweiterung(EhrungErweiterung.class);
		VList<EhrungVerleihung> ehrungen = lme.getEhrungVerleihungen();
		// An entry without a date is compared as if it were dated now, so it sorts after past
		// dates and before future ones.
		ehrungen.sort(new Comparator<EhrungVerleihung>()
		{
			@Override
			public int compare(EhrungVerleihung o1, EhrungVerleihung o2)
			{
				Date d1 = o1.getDatum().getValue();
				Date d2 = o2.getDatum().getValue();
				if (d1 == null)
					d1 = new Date();
				if (d2 == null)
					d2 = new Date();
				return d1.compareTo(d2);
			}
		});
		// A new model is built for each member shown.
		table.setModel(new EhrungTableModel(ehrungen));
	}

	private PartitionedPanel createViews()
	{
		setLayout(new GridLayout(1, 1));
		removeAll();
		PartitionedPanel ppanel = new PartitionedPanel();
		ppanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		add(ppanel);

		ppanel.addSeparator(Localize.getString("ehrung.text"));
		table = new ModifiableTable<>();
		// With row sorting on, view row indices can differ from model indices, so edit and remove
		// convert them first.
		table.getTable().setAutoCreateRowSorter(true);
		ppanel.add(table, 1, 1, 1, 1.0, 1.0);

		table.addActionListener(this);

		return ppanel;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand() == "ADD")
		{
			addEhrungVerleihung();
		}
		else if (e.getActionCommand() == "REMOVE")
		{
			removeEhrungVerleihung();
		}
		else if (e.getActionCommand() == "EDIT")
		{
			editEhrungVerleihung();
		}
	}

	private void addEhrungVerleihung()
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			// Only entries not flagged deleted are offered. They are sorted before display, so a
			// selected dialog row is used directly as an index into this list.
			List<Ehrung> list = em.getByConditionAsList(Ehrung.class, "deleted=false", Integer.MAX_VALUE);
			em.closeTransaction();
			Collections.sort(list);
			SelectionModel<Ehrung> model = new DefaultSelectionModel<Ehrung>(Localize.getString("ehrung.name.text"));
			model.setData(list);

			Window window = Workbench.getActiveWindow();
			SelectionDialog<Ehrung> dlg = new SelectionDialog<Ehrung>(window, (TableModel) model);
			dlg.setCellRenderer(Object.class, new EhrungRenderer());
			dlg.show();
			int index = dlg.getSelectedRow();
			// Nothing is added when the dialog is cancelled or no row is selected, which gives
			// index -1.
			if (dlg.isClosedWithOK() && index >= 0)
			{
				Ehrung ehrung = list.get(index);
				EhrungTableModel lmodel = (EhrungTableModel) table.getModel();
				EhrungVerleihung lt = new EhrungVerleihung();
				lt.setEhrung(ehrung);
				// The new award is linked to the member's extension before its details dialog
				// opens.
				lt.setErweiterung(getData().getErweiterung(EhrungErweiterung.class));
				EhrungVerleihungPanel ltp = new EhrungVerleihungPanel(lt);
				int ret = ltp.showDialog(window);
				// The award enters the table only if its details dialog is confirmed with OK.
				if (ret == JOptionPane.OK_OPTION)
				{
					lmodel.add(lt);
				}
			}
		}
		catch (Exception ex)
		{
			// A failure rolls back the transaction.
			try
			{
				em.rollbackTransaction();
			}
			catch (PersistenceException e)
			{
				LOG.error("", e);
			}
		}
		setDirty(true);
	}

	private void editEhrungVerleihung()
	{
		Window window = Workbench.getActiveWindow();
		EhrungTableModel lmodel = (EhrungTableModel) table.getModel();
		int row = table.getSelectedRow();
		// The selected row is in view order, which differs from model order once the user sorts by
		// a column; converting it gives the index into the award list.
		row = table.getTable().convertRowIndexToModel(row);
		EhrungVerleihung lt = lmodel.get(row);
		EhrungVerleihungPanel ltp = new EhrungVerleihungPanel(lt);
		// The dialog result is not checked, so the row is redrawn and the page marked dirty
		// whichever button was chosen.
		ltp.showDialog(window);
		setDirty(true);
		lmodel.fireTableRowsUpdated(row, row);
	}

	private void removeEhrungVerleihung()
	{
		EhrungTableModel lmodel = (EhrungTableModel) table.getModel();
		int row = table.getSelectedRow();
		row = table.getTable().convertRowIndexToModel(row);
		lmodel.remove(row);
		setDirty(true);
	}

	@Override
	public void cancel()
	{
		super.cancel();
		EhrungErweiterung lme = getData().getErweiterung(EhrungErweiterung.class);
		VList<EhrungVerleihung> ehrungVerleihungen = lme.getEhrungVerleihungen();
		// Resets the award list first, then resets each remaining award's validateable objects.
		ehrungVerleihungen.reset();
		if (ehrungVerleihungen.isNotNull())
		{
			for (EhrungVerleihung lt : ehrungVerleihungen.getValue())
			{
				ValidationUtilities.resetValidateableObjects(lt);
			}
		}
	}
}
