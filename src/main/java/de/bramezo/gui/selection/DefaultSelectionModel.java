package de.bramezo.gui.selection;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * One row per object; every column gives the object itself, for the renderer of its class.
 */
public class DefaultSelectionModel<T> extends AbstractTableModel implements SelectionModel<T>
{
	private String[] headers;
	private Class<?> columnClass;
	private List<T> data = new ArrayList<T>();

	public DefaultSelectionModel(String header)
	{
		this(new String[] { header });
	}

	public DefaultSelectionModel(String header, Class<?> columnClass)
	{
		this(header);
		this.columnClass = columnClass;
	}

	public DefaultSelectionModel(String[] headers)
	{
		this.headers = headers;
	}

	public void setData(List<T> data)
	{
		this.data = data;
		fireTableStructureChanged();
	}

	public int getRowCount()
	{
		return data.size();
	}

	public int getColumnCount()
	{
		return headers.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return headers[column];
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return data.get(rowIndex);
	}

	/**
	 * The class given, else the class of the first row's value, so that a renderer set for the
	 * objects' class applies.
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex)
	{
		if(columnClass != null)
		{
			return columnClass;
		}
		Object value = data.isEmpty() ? null : getValueAt(0, columnIndex);
		return value == null ? Object.class : value.getClass();
	}
}
