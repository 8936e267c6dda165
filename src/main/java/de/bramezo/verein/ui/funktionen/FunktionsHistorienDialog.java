/*
 * Shows all function history entries in an application-modal dialog with a sortable table, and
 * lets the user add, edit and remove them before confirming. Entries are loaded once in the
 * constructor, passed through Utilities.filterDeleted and sorted by member name, and the table
 * model reads and changes that same items list. Each change goes through FunctionHistoryEntryPanel
 * and records the entry in modifiedEntry. OK stores every recorded entry in one transaction and
 * applies it, and Cancel resets the recorded entries; both close the dialog unless storing fails.
 */
package de.bramezo.verein.ui.funktionen;

import de.bramezo.gui.ModifiableTable;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.TableManager;
import de.bramezo.gui.TitledPanel;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.util.Utilities;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.funktionen.FunctionHistoryEntry;
import de.bramezo.verein.objects.Funktion;
import de.bramezo.verein.ui.Localize;
import de.bramezo.verein.ui.mitglied.FunktionRenderer;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class FunktionsHistorienDialog extends JDialog implements ActionListener
{
    private static final Log LOG = Log.getLogger(FunktionsHistorienDialog.class);
    private ModifiableTable<FunctionHistoryEntry> table;
    private JButton ok;
    private JButton cancel;
    /**
     * Entries shown in the table, in model order; the model's add and remove change this list
     * directly.
     */
    private List<FunctionHistoryEntry> items;
    /**
     * Entries to store on OK and reset on Cancel: the added, edited and removed ones. Edits are
     * checked against it, so editing one entry twice records it once.
     */
    private List<FunctionHistoryEntry> modifiedEntry = new ArrayList<FunctionHistoryEntry>();
    
    public FunktionsHistorienDialog()
    {
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        TitledPanel tpanel = new TitledPanel(Localize.getString("FunktionsHistorienDialog.helptitle.text"));
        setTitle(Localize.getString("FunktionsHistorienDialog.title.text"));
        getContentPane().setLayout(new GridLayout(1, 1));
        getContentPane().add(tpanel);
        table = new ModifiableTable<FunctionHistoryEntry>();
        PartitionedPanel panel = new PartitionedPanel(1);
        panel.addSeparator(Localize.getString("funktionshistorie.text"));
        table.setPreferredSize(new Dimension(600, 300));
        table.addActionListener(this);
        // After sorting, view rows differ from model rows, so edit and remove convert the selected
        // row before indexing items.
        table.getTable().setAutoCreateRowSorter(true);
        // Column 2 reports Funktion as its class, so its cells are drawn by this renderer.
        table.setDefaultRenderer(Funktion.class, new FunktionRenderer());
        panel.add(table, 2, 1, 1);
        tpanel.setComponent(panel);

        PartitionedPanel buttons = new PartitionedPanel(2);
        buttons.setIndentSize(0);
        ok = new JButton(Localize.getString("OK.text"));
        buttons.add(ok);
        cancel = new JButton(Localize.getString("CANCEL.text"));
        buttons.add(cancel);
        panel.add(buttons, 2, 4, 1);
        getRootPane().setDefaultButton(ok);

        ok.addActionListener(this);
        cancel.addActionListener(this);
        
        EntityManager em = EntityManager.getDefaultEntityManager(); 
        try
        {
            em.startTransaction();
            items = em.getByConditionAsList(FunctionHistoryEntry.class, null, Integer.MAX_VALUE);
            // The loaded list goes through Utilities.filterDeleted before the transaction closes;
            // removal in this dialog only sets the deleted flag and stores the entry.
            Utilities.filterDeleted(items);
            em.closeTransaction();
        }
        catch(Exception ex)
        {
            LOG.error("", ex);
            try
            {
                em.rollbackTransaction();
            }
            catch(PersistenceException e)
            {
                LOG.error("", e);
            }
        }
        // Sorts case-sensitively with String.compareTo on the member name, and an entry without a
        // member compares as an empty string. For example, an entry with no member comes first,
        // then Adler, then Meier, and Zeller sorts before adam because uppercase letters come
        // first.
        Collections.sort(items, new Comparator<FunctionHistoryEntry>()
        {
            @Override
            public int compare(FunctionHistoryEntry o1, FunctionHistoryEntry o2)
            {
                String s1 = "";
                String s2 = "";
                if(o1.getMitglied().isNotNull())
                {
                    s1 = o1.getMitglied().getValue().getName();
                }
                if(o2.getMitglied().isNotNull())
                {
                    s2 = o2.getMitglied().getValue().getName();
                }
                return s1.compareTo(s2);
            }
        });
        FunctionHistorieModel model = new FunctionHistorieModel();
        table.setModel(model);
        new TableManager(table.getTable(), "FunktionsHistorie", false);
    }
    
    /**
     * Table model over the dialog's items list: five columns (first name, last name, function,
     * start and end date) and one row per entry.
     */
    class FunctionHistorieModel extends AbstractTableModel
    {
        public FunctionHistorieModel()
        {
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            // Columns 2 to 4 declare their value classes, so the table uses the Funktion renderer
            // and date handling; columns 0 and 1 fall back to the superclass default.
            if(columnIndex == 2)
            {
                return Funktion.class;
            }
            if(columnIndex == 3)
            {
                return Date.class;
            }
            if(columnIndex == 4)
            {
                return Date.class;
            }
            return super.getColumnClass(columnIndex);
        }
        
        @Override
        public String getColumnName(int column)
        {
            String name = "";
            switch(column)
            {
                case 0:
                    name = Localize.getString("vorname.text");
                    break;
                case 1:
                    name = Localize.getString("nachname.text");
                    break;
                case 2:
                    name = Localize.getString("funktion.text");
                    break;
                case 3:
                    name = Localize.getString("von.text");
                    break;
                case 4:
                    name = Localize.getString("bis.text");
                    break;
            }
            return name;
        }
        
        @Override
        public int getColumnCount()
        {
            return 5;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            Object value = null;
            // Name cells stay null when the entry has no member.
            if(columnIndex == 0)
            {
                if(items.get(rowIndex).getMitglied().isNotNull())
                {
                    value = items.get(rowIndex).getMitglied().getValue().getVorname().getValue();
                }
            }
            else if(columnIndex == 1)
            {
                if(items.get(rowIndex).getMitglied().isNotNull())
                {
                    value = items.get(rowIndex).getMitglied().getValue().getNachname().getValue();
                }
            }
            else if(columnIndex == 2)
            {
                value = items.get(rowIndex).getFunktion().getValue();
            }
            else if(columnIndex == 3)
            {
                value = items.get(rowIndex).getStart().getValue();
            }
            else if(columnIndex == 4)
            {
                value = items.get(rowIndex).getEnd().getValue();
            }
            return value;
        }

        @Override
        public int getRowCount()
        {
            return items.size();
        }
        
        /**
         * Both mutators change items and refresh the whole table, because every later row shifts
         * by one.
         */
        public void remove(FunctionHistoryEntry st)
        {
            items.remove(st);
            fireTableDataChanged();
        }

        public void add(FunctionHistoryEntry st)
        {
            items.add(st);
            fireTableDataChanged();
        }        
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // OK, Cancel and the table's ADD, REMOVE and EDIT commands all arrive here and are told
        // apart by event source.
        if(ok == e.getSource())
        {
            save();
        }
        else if(cancel == e.getSource())
        {
            cancel();
        }
        else if(table == e.getSource())
        {
            if("ADD".equals(e.getActionCommand()))
            {
                addEntry();
            }
            else if("REMOVE".equals(e.getActionCommand()))
            {
                removeEntry();
            }
            else if("EDIT".equals(e.getActionCommand()))
            {
                editEntry();
            }
        }
    }

    protected void editEntry()
    {
        int row = table.getSelectedRow();
        // Converts the view row chosen under the active sort into the index in items.
        row = table.getTable().convertRowIndexToModel(row);
        FunctionHistoryEntry st = items.get(row);
        FunctionHistoryEntryPanel up = new FunctionHistoryEntryPanel(st);
        // The panel edits st in place and has already reset it on any result but OK, so only OK
        // records it, once, and refreshes the table.
        int ret = up.showDialog(this);
        if(ret == JOptionPane.OK_OPTION)
        {
            if(!modifiedEntry.contains(st))
            {
                modifiedEntry.add(st);
            }
            ((FunctionHistorieModel) table.getModel()).fireTableDataChanged();
        }
    }

    protected void removeEntry()
    {
        int row = table.getSelectedRow();
        row = table.getTable().convertRowIndexToModel(row);
        FunctionHistoryEntry st = items.get(row);
        // Removal only flags and records the entry, so save stores it with the flag; the row
        // leaves items at once.
        st.setDeleted(true);
        modifiedEntry.add(st);
        FunctionHistorieModel model = (FunctionHistorieModel) table.getModel();
        model.remove(st);
    }

    protected void addEntry()
    {
        FunctionHistoryEntry st = new FunctionHistoryEntry();
        FunctionHistoryEntryPanel up = new FunctionHistoryEntryPanel(st);
        // A new entry is recorded and shown only after OK; otherwise it is dropped.
        int ret = up.showDialog(this);
        if(ret == JOptionPane.OK_OPTION)
        {
            modifiedEntry.add(st);
            FunctionHistorieModel model = (FunctionHistorieModel) table.getModel();
            model.add(st);
        }
    }
    
    private void save()
    {
        EntityManager em = EntityManager.getDefaultEntityManager();
        try
        {
            em.startTransaction();
            // All recorded entries are stored in one transaction, and values are applied only
            // after it closes.
            for(int i = 0 ; i < modifiedEntry.size() ; i++)
            {
                em.store(modifiedEntry.get(i), Integer.MAX_VALUE);
            }
            em.closeTransaction();
            for(int i = 0 ; i < modifiedEntry.size() ; i++)
            {
                ValidationUtilities.applyValidateableObjects(modifiedEntry.get(i));
                // The member reference is applied on its own, matching the separate reset in
                // FunctionHistoryEntryPanel.showDialog.
                modifiedEntry.get(i).getMitglied().apply(true);
            }
            // The dialog closes only after a successful save; on failure it stays open with the
            // recorded changes still pending.
            dispose();
        }
        catch(Exception ex)
        {
            LOG.error("Unable to save", ex);
            try
            {
                em.rollbackTransaction();
            }
            catch(PersistenceException e)
            {
                LOG.error("", e);
            }        
        }
    }

    private void cancel()
    {
        // Resets the collected values of every recorded entry before closing; rows removed from
        // the table are not put back into items.
        for(int i = 0 ; i < modifiedEntry.size() ; i++)
        {
            ValidationUtilities.resetValidateableObjects(modifiedEntry.get(i));
        }
        dispose();
    }
}
