/*
 * Modal dialog for viewing and editing one inventory count: its date, closed flag, comment, and a
 * table of per-device items whose status column is edited through a combo box. Callers construct
 * it, call setInventur with the count and optionally its items, and then pack and show it. The
 * fields and table cells are bound to the entities' validateable objects, so edits collect there.
 * OK stores the count and every changed item in one transaction and then applies the values.
 * Cancel resets the count's values and closes. A closed count is read-only for users without admin
 * permission.
 */
package de.bramezo.verein.ui.inventur;

import de.bramezo.authentication.Constants;
import de.bramezo.authentication.SessionManager;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.SwingUtils;
import de.bramezo.gui.TitledPanel;
import de.bramezo.gui.renderer.NamedObjectRenderer;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.validation.ui.VCheckBox;
import de.bramezo.validation.ui.VComboBox;
import de.bramezo.validation.ui.VDateField;
import de.bramezo.validation.ui.VTable;
import de.bramezo.validation.ui.VTextArea;
import de.bramezo.verein.inventur.Inventur;
import de.bramezo.verein.inventur.InventurItem;
import de.bramezo.verein.inventur.InventurItemStatus;
import de.bramezo.verein.rcp.service.Utilities;
import de.bramezo.verein.ui.Localize;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

public class InventurDialog extends JDialog implements ActionListener
{
	private static final Log	LOG	= Log.getLogger(InventurDialog.class);

	private Inventur			inventur;
	private VTable<InventurItem> table;
	private VTextArea			kommentar;
	private VDateField			date;
	private VCheckBox			abgeschlossen;

	private JButton				ok;
	private JButton				cancel;
	/**
	 * Created in setInventur. Both save and the status editor read its item list, so setInventur
	 * must run before the dialog is shown.
	 */
	private InventurItemModel	model;

	public InventurDialog()
	{
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		TitledPanel tpanel = new TitledPanel(Localize.getString("InventurDialog.helptitle.text"));
		getContentPane().setLayout(new GridLayout(1, 1));
		getContentPane().add(tpanel);

		// The editor and renderer are registered by class, so they only take effect for column 2,
		// the only column whose class the model reports as InventurItemStatus.
		table = new VTable();
		table.setDefaultEditor(InventurItemStatus.class, new StatusEditor());
		table.setDefaultRenderer(InventurItemStatus.class, new NamedObjectRenderer());
		
		PartitionedPanel panel = new PartitionedPanel(5);
		panel.addSeparator(Localize.getString("inventarisierung.text"));
		JLabel label = new JLabel(Localize.getString("date.text"));
		panel.add(label);
		date = new VDateField();
		panel.add(date);
		label = new JLabel(Localize.getString("inventur.abgeschlossen.text"));
		panel.add(label);
		abgeschlossen = new VCheckBox();
		panel.add(abgeschlossen);
		
		panel.breakRow();

		JScrollPane spane = new JScrollPane(table);
		spane.setPreferredSize(new Dimension(600, 300));
		panel.add(spane, 2, 4, 1);
		
		tpanel.setComponent(panel);
		
		panel.addSeparator(Localize.getString("kommentar.text"));
		kommentar = new VTextArea(3, 30);
		spane = new JScrollPane(kommentar);
		panel.add(spane, 2, 4, 1);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		panel.breakRow();
		PartitionedPanel buttons = new PartitionedPanel(2);
		buttons.setIndentSize(0);
		
		ok = new JButton(Localize.getString("OK.text"));
		buttons.add(ok);
		cancel = new JButton(Localize.getString("CANCEL.text"));
		buttons.add(cancel);
		panel.add(buttons, 2, 4, 1);
		// Pressing Enter in a field triggers OK and therefore save.
		getRootPane().setDefaultButton(ok);

		// Both buttons go to actionPerformed, which tells them apart by event source.
		ok.addActionListener(this);
		cancel.addActionListener(this);
	}

	public void setInventur(Inventur inventur,List<InventurItem> items)
	{
		this.inventur = inventur;
		// A null list means the items are loaded by the count's id. The new-count path passes a
		// prebuilt list instead.
		if(items == null)
			items = Utilities.getInventurItems(inventur.getId());
		// The model sorts the given list in place, so the caller's list is reordered as well.
		model = new InventurItemModel(items);
		table.setModel(model);
		kommentar.setValidateableObject(inventur.getKommentar());
		abgeschlossen.setValidateableObject(inventur.getAbgeschlossen());
		date.setValidateableObject(inventur.getDatum());
		boolean enabled = SessionManager.isAccessAllowed(Constants.ADMIN_PERMISSION);
		// A closed count stays editable for admins. For everyone else all controls are disabled,
		// then Cancel and the dialog itself are re-enabled so the dialog can still be closed.
		if(inventur.getAbgeschlossen().isTrue() && !enabled)
		{
			SwingUtils.setEnabledRecursive(this, false);
			cancel.setEnabled(true);
			setEnabled(true);
		}
	}

	class InventurItemModel extends AbstractTableModel
	{
		private List<InventurItem> items;

		public InventurItemModel(List<InventurItem> items)
		{
			this.items = items;
			// Sorts by device name, treating a null name as empty so unnamed devices come first:
			// "Zelt", null, "Anker" sort to null, "Anker", "Zelt".
			Collections.sort(items, new Comparator<InventurItem>()
			{
				@Override
				public int compare(InventurItem o1, InventurItem o2)
				{
					String s1 = o1.getGeraet().getBezeichnung().getValue();
					String s2 = o2.getGeraet().getBezeichnung().getValue();
					if(s1 == null)
						s1 = "";
					if(s2 == null)
						s2 = "";
					return s1.compareTo(s2);
				}
			});
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			// Reporting the status class here is what makes the table use StatusEditor and the
			// named renderer for this column. Other columns fall back to Object.
			if(columnIndex == 2)
				return InventurItemStatus.class;
			return super.getColumnClass(columnIndex);
		}

		@Override
		public String getColumnName(int column)
		{
			String name = "";
			switch (column)
			{
			case 0:
				name = Localize.getString("geraet.text");
				break;
			case 1:
				name = Localize.getString("geraet.inventarnummer.text");
				break;
			case 2:
				name = Localize.getString("status.text");
				break;
			default:
				break;
			}
			return name;
		}

		@Override
		public int getColumnCount()
		{
			return 3;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			// Only the status column can be edited; device name and inventory number are
			// read-only.
			if(columnIndex == 2)
				return true;
			return false;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Object value = null;
			// Column 0 is the device name, 1 the inventory number and 2 the status. Any other
			// index yields null.
			if(columnIndex == 0)
				value = items.get(rowIndex).getGeraet().getBezeichnung().getValue();
			else if(columnIndex == 1)
				value = items.get(rowIndex).getGeraet().getInventarnummer().getValue();
			else if(columnIndex == 2)
				value = items.get(rowIndex).getStatus().getValue();
			return value;
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
		}

		@Override
		public int getRowCount()
		{
			if(items != null)
				return items.size();
			return 0;
		}
		
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Any source other than OK, which here means Cancel, leads to cancel.
		if(ok == e.getSource())
			save();
		else
			cancel();
	}

	private void save()
	{
		// Stores the count and then only those items whose validateable values changed, all in one
		// transaction.
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			em.store(inventur, Integer.MAX_VALUE);
			for(int i = 0; i < model.items.size(); i++)
			{
				InventurItem item = model.items.get(i);
				if(ValidationUtilities.isChanged(item.getValidateableObjects()))
				{
					em.store(item, Integer.MAX_VALUE);
				}
			}
			em.closeTransaction();
			// Values are applied only after closeTransaction succeeds, so a failed store skips
			// applying them.
			ValidationUtilities.applyValidateableObjects(inventur);
			for(int i = 0; i < model.items.size(); i++)
			{
				InventurItem item = model.items.get(i);
				if(ValidationUtilities.isChanged(item.getValidateableObjects()))
				{
					ValidationUtilities.applyValidateableObjects(item);
				}
			}
			// The dialog closes only on success. On failure the error is logged, the transaction
			// is rolled back and the dialog stays open.
			dispose();
		}
		catch (Exception ex)
		{
			LOG.error("Unable to save", ex);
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

	private void cancel()
	{
		// Resets the count's validateable values, then closes.
		ValidationUtilities.resetValidateableObjects(inventur);
		dispose();
	}

	/**
	 * Cell editor for the status column that offers the four statuses in a combo box.
	 */
	class StatusEditor extends AbstractCellEditor implements TableCellEditor
	{
		private VComboBox<InventurItemStatus> list;

		public StatusEditor()
		{
			list = new VComboBox<InventurItemStatus>();
			list.setBorder(null);
			list.setRenderer(new NamedObjectRenderer());
			list.addItem(InventurItemStatus.UNBEKANNT);
			list.addItem(InventurItemStatus.VORHANDEN);
			list.addItem(InventurItemStatus.NICHT_VORHANDEN);
			list.addItem(InventurItemStatus.DEFEKT);
		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
		{
			// Binds the combo box to the row's own status object rather than to the passed value,
			// so the selection is tied to that item.
			InventurItem item = model.items.get(row);
			list.setValidateableObject(item.getStatus());
			return list;
		}

		@Override
		public Object getCellEditorValue()
		{
			// Hands the selected status back to the table when editing stops.
			return list.getSelectedItem();
		}

	}
}
