/*
 * A JTable in a scroll pane fills the centre, and a column of three buttons sits at the east edge.
 * Each button press is re-sent to the listeners registered here. The accessors all delegate to the
 * one wrapped JTable, so a model or renderer set through this panel is the table's own.
 */
package de.bramezo.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A table with buttons beside it. A button press is passed to the action listeners with this
 * table as source and the command "ADD", "REMOVE" or "EDIT" (these very String constants). The
 * listeners change the model. Selected rows are view indexes.
 */
public class ModifiableTable<T> extends JPanel
{
	private JTable table = new JTable();
	private List<ActionListener> actionListeners = new ArrayList<ActionListener>();

	public ModifiableTable()
	{
		setLayout(new BorderLayout(4, 0));
		add(new JScrollPane(table), BorderLayout.CENTER);
		// Zero rows in GridLayout means one row per button, all in one column. Putting the grid at
		// NORTH of the east panel keeps the buttons at their preferred height, so they do not
		// stretch to the table's height.
		JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 2));
		buttons.add(createButton("ADD", "+", Localize.getString("ModifiableList.add.tooltip")));
		buttons.add(createButton("REMOVE", "-", Localize.getString("ModifiableList.remove.tooltip")));
		buttons.add(createButton("EDIT", "...", Localize.getString("ModifiableList.edit.tooltip")));
		JPanel east = new JPanel(new BorderLayout());
		east.add(buttons, BorderLayout.NORTH);
		add(east, BorderLayout.EAST);
	}

	private JButton createButton(String command, String text, String tooltip)
	{
		JButton button = new JButton(text);
		button.setMargin(new Insets(1, 3, 1, 3));
		button.setToolTipText(tooltip);
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A new event is built because the button's own event names the button as source.
				// Each button's command string is captured from createButton's argument.
				ActionEvent evt = new ActionEvent(ModifiableTable.this, ActionEvent.ACTION_PERFORMED, command);
				// The loop runs over a copy of the list, so a listener that registers another
				// listener during dispatch does not break the iteration. The new listener is first
				// called on the next press.
				for(ActionListener l : new ArrayList<ActionListener>(actionListeners))
				{
					l.actionPerformed(evt);
				}
			}
		});
		return button;
	}

	public void addActionListener(ActionListener l)
	{
		actionListeners.add(l);
	}

	public JTable getTable()
	{
		return table;
	}

	public TableModel getModel()
	{
		return table.getModel();
	}

	public void setModel(TableModel model)
	{
		table.setModel(model);
	}

	/**
	 * This is the JTable's own result, so it is -1 when no row is selected.
	 */
	public int getSelectedRow()
	{
		return table.getSelectedRow();
	}

	public int[] getSelectedRows()
	{
		return table.getSelectedRows();
	}

	public void setDefaultRenderer(Class<?> columnClass, TableCellRenderer renderer)
	{
		table.setDefaultRenderer(columnClass, renderer);
	}
}
