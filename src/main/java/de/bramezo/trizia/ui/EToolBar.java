/*
 * Toolbar whose buttons can be placed after a named component. addGroup adds an invisible label
 * named after the group and then a separator, and add inserts a TBButton right after the component
 * with a matching name, or at the end.
 */
package de.bramezo.trizia.ui;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToolBar;

public class EToolBar extends JToolBar
{
	public void addGroup(String group)
	{
		JLabel label = new JLabel();
		label.setName(group);
		label.putClientProperty("group", group);
		label.setVisible(false);
		add(label);
		addSeparator();
	}
	
	void add(String after, Action action)
	{
		JButton toolbarItem = new TBButton();
		toolbarItem.setAction(action);
		toolbarItem.setFocusPainted(false);
		toolbarItem.setFocusable(false);

		// A button with an icon shows only the icon.
		if(toolbarItem.getIcon() != null)
		{
			toolbarItem.setText(null);
		}

		if(after == null)
		{
			add(toolbarItem);
		}
		else
		{
			int index = getToolItemIndex(after);
			if(index < 0)
			{
				add(toolbarItem);
			}
			else
			{
				add(toolbarItem, index + 1);
			}
		}
		toolbarItem.setName((String)action.getValue("id"));
	}

	private int getToolItemIndex(String id)
	{
		int index = -1;
		for(int i = 0; i < getComponentCount(); i++)
		{
			if(id.equals(getComponent(i).getName()))
			{
				index = i;
				break;
			}
		}
		return index;
	}

}
