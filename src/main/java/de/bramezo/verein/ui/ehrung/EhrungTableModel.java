/*
 * Table model with two columns for a member's Ehrung awards: the Ehrung's name as text, and the
 * award date. Rows come from the wrapped VList through the inherited list field.
 */
package de.bramezo.verein.ui.ehrung;

import de.bramezo.validation.objects.VList;
import de.bramezo.validation.ui.VListTableModel;
import de.bramezo.verein.ehrung.EhrungVerleihung;
import de.bramezo.verein.ui.Localize;

import java.util.Date;

class EhrungTableModel extends VListTableModel<EhrungVerleihung>
{
	public EhrungTableModel(VList<EhrungVerleihung> ehrungen)
	{
		super(ehrungen);
	}

	@Override
	public int getColumnCount()
	{
		return 2;
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		// Columns other than 0 and 1 yield null for the class, the name and the value.
		Class<?> type = null;
		switch (column)
		{
			case 0:
				type = String.class;
				break;
			case 1:
				// Declaring Date lets the table pick its date renderer and lets the row sorter
				// order the column chronologically.
				type = Date.class;
				break;
		}
		return type;
	}

	@Override
	public String getColumnName(int column)
	{
		String name = null;
		switch (column)
		{
			case 0:
				name = Localize.getString("ehrung.name.text");
				break;
			case 1:
				name = Localize.getString("ehrung.datum.text");
				break;
		}
		return name;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		Object value = null;
		EhrungVerleihung lt = list.get(rowIndex);
		switch (columnIndex)
		{
			case 0:
				value = lt.getEhrung().getName().getValue();
				break;
			case 1:
				value = lt.getDatum().getValue();
				break;
		}
		return value;
	}
}
