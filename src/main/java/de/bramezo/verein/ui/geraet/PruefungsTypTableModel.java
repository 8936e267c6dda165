/*
 * Table model over a validateable list of inspection types, with one row per type. Its three
 * columns are the type's name, interval and description.
 */
package de.bramezo.verein.ui.geraet;

import de.bramezo.validation.objects.VList;
import de.bramezo.validation.ui.VListTableModel;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.ui.Localize;

/**
 * The inspection types as rows of name, interval (months) and description.
 */
public class PruefungsTypTableModel extends VListTableModel<PruefungsTyp>
{
    /**
     * Localization keys of the headers. The position of each key must match its case in
     * getValueAt.
     */
    private static final String[] COLUMNS = { "pruefungstyp.name.text", "pruefungstyp.interval.text", "pruefungstyp.beschreibung.text" };

    public PruefungsTypTableModel(VList<PruefungsTyp> list)
    {
        super(list);
    }

    /**
     * Removes the row of that type.
     */
    public void remove(PruefungsTyp pt)
    {
        // The row is found with indexOf, so equals of PruefungsTyp decides the match. A type not
        // in the list gives index -1, which is passed on to remove(int).
        remove(list.getValue().indexOf(pt));
    }

    @Override
    public int getColumnCount()
    {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return Localize.getString(COLUMNS[column]);
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        // Declaring Integer for the interval column lets JTable use its number renderer, which
        // right-aligns the value.
        return column == 1 ? Integer.class : String.class;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        PruefungsTyp pt = get(rowIndex);
        switch (columnIndex) {
            case 0:
                return pt.getName().getValue();
            case 1:
                return pt.getInterval().getValue();
            default:
                return pt.getBeschreibung().getValue();
        }
    }
}
