/*
 * Places EMenus by a "/"-separated path: one segment adds at the bar's end, otherwise the second
 * segment picks the top-level menu and the rest goes to EMenu.add.
 */
package de.bramezo.trizia.ui;

import java.util.regex.Pattern;

import javax.swing.JMenuBar;

public class EMenuBar extends JMenuBar
{
	
	void addMenu(EMenu menu, String absolutePath)
	{
		String[] path = absolutePath.split("/");
		if(path.length == 1)
		{
			add(menu);
		}
		else
		{
			EMenu menuitem = getMenu(path[1]);
			menuitem.add(getSubpath(path), menu);
		}
	}
	
	/**
	 * Only the part before the first dot is compared; returns null when no menu matches.
	 */
	public EMenu getMenu(String id)
	{
		EMenu menu = null;
		String[] pathElements = id.split(Pattern.quote("."));
		for(int i = 0; i < getMenuCount(); i++)
		{
			if(((EMenu)getMenu(i)).getId().equals(pathElements[0]))
			{
				menu = (EMenu)getMenu(i);
				break;
			}
		}
		return menu;
	}

	private String[] getSubpath(String[] absolutePath)
	{
		String[] path = new String[absolutePath.length - 1];
		System.arraycopy(absolutePath, 1, path, 0, path.length);
		return path;
	}

}
