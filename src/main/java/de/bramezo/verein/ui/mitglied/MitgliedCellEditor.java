/*
 * Edits a table cell that holds a Mitglied. The editor shows the member's text in a label, with a
 * "..." button beside it. Clicking the button runs a member search and takes the first hit as the
 * new value. One panel, label and mitglied field are reused for every cell this editor opens, so
 * each call to getTableCellEditorComponent overwrites what the previous call left.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.verein.Mitglied;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

class MitgliedCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
	private JPanel panel;
	private JLabel name;
	private JButton select;
	/**
	 * The value being edited. getTableCellEditorComponent sets it from the cell, and
	 * actionPerformed replaces it. getCellEditorValue returns it unchanged.
	 */
	private Mitglied mitglied;
	
	public MitgliedCellEditor()
	{
		super();
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		name = new JLabel();
		select = new JButton("...");
		select.setMargin(new Insets(0, 0, 0, 0));
		panel.add(name, BorderLayout.CENTER);
		panel.add(select, BorderLayout.EAST);
		select.addActionListener(this);
	}
	
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// A null cell value gives an empty label, and getCellEditorValue then returns null unless
		// a search picks a member.
		mitglied = (Mitglied) value;
		if(mitglied != null)
		{
			name.setText(mitglied.toString());
		}
		else
		{
			name.setText("");
		}
		return panel;
	}

	public Object getCellEditorValue()
	{
		return mitglied;
	}

	public void actionPerformed(ActionEvent e)
	{
		List<Mitglied> mitglieder = SearchMitgliedAction.searchMitglieder(true, false);
		// An empty search result leaves the current member and label untouched. When the search
		// returns several members, only the first one is taken.
		if(mitglieder.size() > 0)
		{
			mitglied = mitglieder.get(0);
			name.setText(mitglied.toString());
		}
	}
}
