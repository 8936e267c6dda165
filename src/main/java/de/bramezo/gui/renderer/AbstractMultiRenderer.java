/*
 * One object serves lists, combo boxes and tables. The subclass's toString turns the value into
 * text, and that string is handed to a stock Swing renderer, so colours, focus and selection look
 * as usual. Each kind of view has its own delegate because both stock renderers return themselves,
 * configured for the cell.
 */
package de.bramezo.gui.renderer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Renders lists, combo boxes and tables with the text of toString(T).
 */
public abstract class AbstractMultiRenderer<T> implements StringRenderer<T>, ListCellRenderer<Object>, TableCellRenderer
{
	private DefaultListCellRenderer listRenderer = new DefaultListCellRenderer();
	private DefaultTableCellRenderer tableRenderer = new DefaultTableCellRenderer();

	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
	{
		// The cast is unchecked, so a null value reaches toString as null. NamedObjectRenderer,
		// for example, turns null into "---".
		return listRenderer.getListCellRendererComponent(list, toString((T) value), index, isSelected, cellHasFocus);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column)
	{
		return tableRenderer.getTableCellRendererComponent(table, toString((T) value), isSelected, hasFocus, row, column);
	}
}
