/*
 * Wraps a JList on a DefaultListModel, with a column of small buttons to its right. Each button
 * forwards its presses as one ActionEvent to every registered listener, with this panel as source.
 * Items change only through addItem and removeItem, which the listeners call. Selection, renderer
 * and mouse calls pass through to the inner list.
 */
package de.bramezo.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * A list with buttons beside it. A button press is passed to the action listeners with this list
 * as source and the button's command: "ADD", "REMOVE", "EDIT" or one given to addButton. The
 * listeners change the list.
 */
public class ModifiableList<T> extends JPanel
{
	protected JScrollPane spane;
	protected JList list;
	/**
	 * Items are held here; the JList only displays this model.
	 */
	private DefaultListModel<T> model = new DefaultListModel<T>();
	private JPanel buttons;
	private JButton editButton;
	private List<ActionListener> actionListeners = new ArrayList<ActionListener>();

	public ModifiableList()
	{
		setLayout(new BorderLayout(4, 0));
		// A subclass may override createList, but it runs from this constructor, before the
		// subclass's own fields are set.
		list = createList();
		list.setModel(model);
		spane = new JScrollPane(list);
		add(spane, BorderLayout.CENTER);
		buttons = new JPanel(new GridLayout(0, 1, 0, 2));
		JPanel east = new JPanel(new BorderLayout());
		east.add(buttons, BorderLayout.NORTH);
		add(east, BorderLayout.EAST);
		// The three standard buttons come first, so buttons from addButton are stacked below them.
		addButton("ADD", "+", Localize.getString("ModifiableList.add.tooltip"), null);
		addButton("REMOVE", "-", Localize.getString("ModifiableList.remove.tooltip"), null);
		// Kept so setEditButtonVisible can hide just this button.
		editButton = addButton("EDIT", "...", Localize.getString("ModifiableList.edit.tooltip"), null);
	}

	protected JList createList()
	{
		return new JList();
	}

	public void addButton(String command, String tooltip, Icon icon)
	{
		addButton(command, null, tooltip, icon);
	}

	private JButton addButton(String command, String text, String tooltip, Icon icon)
	{
		JButton button = new JButton(text, icon);
		button.setMargin(new Insets(1, 3, 1, 3));
		button.setToolTipText(tooltip);
		button.setActionCommand(command);
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A new event is built so listeners see the list, not the button, as source. The
				// copy of the listener list lets a listener add or remove listeners during
				// dispatch.
				ActionEvent evt = new ActionEvent(ModifiableList.this, ActionEvent.ACTION_PERFORMED, command);
				for(ActionListener l : new ArrayList<ActionListener>(actionListeners))
				{
					l.actionPerformed(evt);
				}
			}
		});
		buttons.add(button);
		return button;
	}

	public void addActionListener(ActionListener l)
	{
		actionListeners.add(l);
	}

	public void setEditButtonVisible(boolean visible)
	{
		editButton.setVisible(visible);
	}

	public void setSingleSelection(boolean single)
	{
		list.setSelectionMode(single ? ListSelectionModel.SINGLE_SELECTION : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	public void addItem(T item)
	{
		model.addElement(item);
	}

	public void removeItem(T item)
	{
		model.removeElement(item);
	}

	public T getSelectedItem()
	{
		// The cast is unchecked; the value comes from the model, which takes only T through
		// addItem.
		return (T) list.getSelectedValue();
	}

	public List<T> getSelectedValuesList()
	{
		return list.getSelectedValuesList();
	}

	public int[] getSelectedIndices()
	{
		return list.getSelectedIndices();
	}

	public void setSelectedValue(T item)
	{
		list.setSelectedValue(item, true);
	}

	public void setCellRenderer(ListCellRenderer renderer)
	{
		list.setCellRenderer(renderer);
	}

	public void addListSelectionListener(ListSelectionListener l)
	{
		list.addListSelectionListener(l);
	}

	/**
	 * Also registered on the list, where the clicks arrive.
	 */
	@Override
	public synchronized void addMouseListener(MouseListener l)
	{
		// Registered on both the panel and the list, so clicks on the items reach the listener
		// too.
		super.addMouseListener(l);
		list.addMouseListener(l);
	}
}
