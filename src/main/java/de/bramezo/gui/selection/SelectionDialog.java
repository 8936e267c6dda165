package de.bramezo.gui.selection;

import de.bramezo.gui.Localize;
import de.bramezo.gui.TitledPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A modal dialog that lets the user pick rows of a table. The rows are not sorted, so the selected
 * row indexes are indexes into the model's data.
 */
public class SelectionDialog<T> extends JDialog implements ActionListener
{
	private JTable table;
	private TitledPanel titledPanel;
	private JButton ok;
	private JButton cancel;
	private boolean closedWithOK;
	private boolean allowNonSelection;

	public SelectionDialog(Window owner, TableModel model)
	{
		super(owner, ModalityType.APPLICATION_MODAL);
		table = new JTable(model);
		table.getSelectionModel().addListSelectionListener(e -> updateOk());
		// a double click picks the row
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() > 1 && ok.isEnabled())
				{
					actionPerformed(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, null));
				}
			}
		});
		JPanel content = new JPanel(new BorderLayout(0, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		ok = new JButton(Localize.getString("OK.text"));
		cancel = new JButton(Localize.getString("CANCEL.text"));
		ok.addActionListener(this);
		cancel.addActionListener(this);
		buttons.add(ok);
		buttons.add(cancel);
		content.add(buttons, BorderLayout.SOUTH);
		titledPanel = new TitledPanel();
		titledPanel.setComponent(content);
		setContentPane(titledPanel);
		getRootPane().setDefaultButton(ok);
		updateOk();
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent e)
	{
		closedWithOK = e.getSource() == ok;
		dispose();
	}

	private void updateOk()
	{
		ok.setEnabled(allowNonSelection || table.getSelectedRow() >= 0);
	}

	public void setCellRenderer(Class<?> columnClass, TableCellRenderer renderer)
	{
		table.setDefaultRenderer(columnClass, renderer);
	}

	public void setSingleSelection(boolean single)
	{
		table.setSelectionMode(single ? ListSelectionModel.SINGLE_SELECTION : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	/**
	 * Allows OK with no row selected.
	 */
	public void setAllowNonSelection(boolean allow)
	{
		allowNonSelection = allow;
		updateOk();
	}

	/**
	 * The note above the table (HTML allowed).
	 */
	public void setText(String text)
	{
		titledPanel.setText(text);
		pack();
		setLocationRelativeTo(getOwner());
	}

	public boolean isClosedWithOK()
	{
		return closedWithOK;
	}

	/**
	 * The first selected row, or -1 when the dialog was not closed with OK.
	 */
	public int getSelectedRow()
	{
		return closedWithOK ? table.getSelectedRow() : -1;
	}

	/**
	 * The selected rows; none when the dialog was not closed with OK.
	 */
	public int[] getSelectedRows()
	{
		return closedWithOK ? table.getSelectedRows() : new int[0];
	}
}
