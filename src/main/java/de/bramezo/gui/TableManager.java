package de.bramezo.gui;

import javax.swing.JTable;

/**
 * Named after the table whose column layout it would keep. Its one caller needs nothing from it
 * but its construction, so it keeps nothing.
 */
public class TableManager
{
	public TableManager(JTable table, String name, boolean flag)
	{
	}
}
