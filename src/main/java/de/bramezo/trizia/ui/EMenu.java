/*
 * JMenu whose entries carry an "id" client property, so items, actions and submenus can be placed
 * right after an entry found by its id. Lookups go through getMenuItemIndex, and when the id is
 * not found each add method appends at the end instead.
 */
package de.bramezo.trizia.ui;

import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class EMenu extends JMenu
{
	private String menuPath;

	public EMenu(String text)
	{
		super(text);
	}

	/**
	 * Adds an invisible placeholder item carrying the given id, which later additions can use as
	 * an "after" anchor.
	 */
	void add(String afterId, String id)
	{
		int index = getMenuItemIndex(afterId);
		JMenuItem item = new JMenuItem(id);
		item.putClientProperty("id", id);
		item.setVisible(false);
		if(index < 0)
		{
			add(item);
		}
		else
		{
			insert(item, index + 1);
		}
	}

	/**
	 * absolutePath holds the remaining "/"-separated segments, and each extra segment descends
	 * into the child EMenu with that id. In the last segment, the part after the first dot names
	 * the sibling to insert after: "x.open" places the menu right after the entry with id "open".
	 */
	void add(String[] absolutePath, EMenu menu)
	{
		if(absolutePath.length > 1)
		{
			int index = getMenuItemIndex(absolutePath[1]);
			((EMenu) getItem(index)).add(getSubpath(absolutePath), menu);
		}
		else 
		{
			String[] pathElements = absolutePath[0].split(Pattern.quote("."));
			if(pathElements.length == 1)
			{
				add(menu);
			}
			else
			{
				int index = getMenuItemIndex(pathElements[1]);
				if(index < 0)
				{
					add(menu);
				}
				else
				{
					insert(menu, index + 1);
				}
			}
		}
	}

	void add(String after, Action action)
	{
		JMenuItem item;
		if(after == null)
		{
			item = this.add(action);
		}
		else
		{
			int index = getMenuItemIndex(after);
			if(index < 0)
			{
				item = add(action);
			}
			else
			{
				item = insert(action, index + 1);
			}
		}
		// The item copies the action's "id" value so it can serve as an anchor in later calls.
		item.putClientProperty("id", action.getValue("id"));
	}

	/**
	 * Returns -1 for a null id or when no entry carries it; the first match wins.
	 */
	private int getMenuItemIndex(String id)
	{
		int index = -1;
		for(int i = 0; id != null && i < getMenuComponentCount(); i++)
		{
			if(id.equals(((JComponent)getMenuComponent(i)).getClientProperty("id")))
			{
				index = i;
				break;
			}
		}
		return index;
	}

	public String getMenuPath()
	{
		return menuPath;
	}

	public void setMenuPath(String menuPath)
	{
		this.menuPath = menuPath;
	}

	public String getId()
	{
		return (String)getClientProperty("id");
	}

	public void setId(String id)
	{
		putClientProperty("id", id);
	}

	private String[] getSubpath(String[] absolutePath)
	{
		String[] path = new String[absolutePath.length - 1];
		System.arraycopy(absolutePath, 1, path, 0, path.length);
		return path;
	}

}
