/*
 * Table model backed by a VList, with one row per element. add and remove change the list and fire
 * the matching row event so attached tables update. Column count and cell values are left to
 * subclasses.
 */
package de.bramezo.validation.ui;

import de.bramezo.validation.objects.VList;

import javax.swing.table.AbstractTableModel;

public abstract class VListTableModel<T> extends AbstractTableModel
{
    protected VList<T> list;

    public VListTableModel(VList<T> list)
    {
        this.list = list;
    }

    public void remove(int rowIndex)
    {
        list.remove(rowIndex);
        fireTableRowsDeleted(rowIndex, rowIndex);
    }

    public T get(int rowIndex)
    {
        return list.get(rowIndex);
    }

    public void add(T element)
    {
        // The index is read before the add, so it names the new last row.
        int index = list.size();
        list.add(element);
        fireTableRowsInserted(index, index);
    }

    @Override
    public int getRowCount()
    {
        return list.size();
    }
}
