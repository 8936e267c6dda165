/*
 * Editor page that shows a device's inspection types in a modifiable list and its inspections in a
 * table. The inspections are held by the device's PruefungsErweiterung. The constructor builds
 * both widgets, and setData binds them to a device. setData must run before any button is used,
 * since actionPerformed relies on getData() and on the table model that setData creates. Add,
 * remove and edit commands from both widgets arrive in actionPerformed, which changes the device's
 * lists and marks the page dirty.
 */
package de.bramezo.verein.ui.geraet;

import de.bramezo.gui.ModifiableTable;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.selection.DefaultSelectionModel;
import de.bramezo.gui.selection.SelectionDialog;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.AbstractEditorPage;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.util.Utilities;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.validation.objects.VList;
import de.bramezo.validation.ui.VListTableModel;
import de.bramezo.validation.ui.VModifiableList;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.Pruefung;
import de.bramezo.verein.geraet.PruefungsErweiterung;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.ui.Localize;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;

/**
 * Page of the device editor with the inspection types that apply to the device and the
 * inspections recorded for it. Both are stored with the device by GeraetEditor.
 */
public class PruefungsPage extends AbstractEditorPage<Geraet> implements ActionListener
{
    private static final Log LOG = Log.getLogger(PruefungsPage.class);

    private VModifiableList<PruefungsTyp> typen;
    private ModifiableTable<Pruefung> pruefungen;
    /**
     * Created anew in setData for each device and used by actionPerformed to add, remove and fetch
     * rows, so it is null until setData has run.
     */
    private PruefungenTableModel model;

    /**
     * The inspections as rows of type, date and result.
     */
    static class PruefungenTableModel extends VListTableModel<Pruefung>
    {
        /**
         * Localization keys of the column headers, in the same order as the cases in getValueAt.
         */
        private static final String[] COLUMNS = { "pruefung.name.text", "pruefung.datum.text", "pruefung.ergebnis.text" };

        PruefungenTableModel(VList<Pruefung> list)
        {
            super(list);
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
            // Reporting Date for the date column lets JTable use its date renderer there, while
            // the name and result columns use the default rendering.
            return column == 1 ? Date.class : Object.class;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            Pruefung p = get(rowIndex);
            switch (columnIndex) {
                case 0:
                    // An inspection without a type gives null, so that cell stays empty.
                    return p.getPruefungsTyp().isNotNull() ? p.getPruefungsTyp().getValue().getName().getValue() : null;
                case 1:
                    return p.getTermin().getValue();
                default:
                    // With three columns, index 2 is the only one that reaches this branch.
                    return p.getResultat().getValue();
            }
        }
    }

    public PruefungsPage()
    {
        setTitle(Localize.getString("PruefungsPage.title.text"));
        createViews();
    }

    private void createViews()
    {
        // A one-by-one grid lets the single partitioned panel fill the whole page.
        setLayout(new GridLayout(1, 1));
        PartitionedPanel ppanel = new PartitionedPanel(1);
        ppanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        add(ppanel);
        ValidationComponentCreator cc = new ValidationComponentCreator(this);
        ppanel.addSeparator(Localize.getString("pruefungstypen.text"));
        typen = cc.createVModifiableList();
        typen.setEditButtonVisible(false);
        typen.setCellRenderer(new PruefungsTypRenderer());
        typen.addActionListener(this);
        ppanel.add(typen, 1, 1, 1, 1.0, 0.3);
        ppanel.addSeparator(Localize.getString("pruefungen.text"));
        pruefungen = new ModifiableTable<>();
        pruefungen.addActionListener(this);
        ppanel.add(pruefungen, 1, 1, 1, 1.0, 1.0);
    }

    @Override
    public void setData(Geraet data)
    {
        super.setData(data);
        // The list edits the device's own type list, so the REMOVE branch and addTypen both work
        // on the values shown here.
        typen.setValidateableObject(data.getPruefungsTypen());
        // The device must already have a PruefungsErweiterung, because the result of
        // getErweiterung is used without a null check.
        model = new PruefungenTableModel(data.getErweiterung(PruefungsErweiterung.class).getPruefungen());
        pruefungen.setModel(model);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Both widgets report their buttons through this one listener, and the event source tells
        // them apart.
        if (e.getSource() == typen) {
            if ("ADD".equals(e.getActionCommand())) {
                addTypen();
            }
            else if ("REMOVE".equals(e.getActionCommand())) {
                // Every selected type is removed. With nothing selected the loop does nothing, but
                // the page is still marked dirty.
                for (PruefungsTyp pt : typen.getSelectedValuesList()) {
                    getData().getPruefungsTypen().remove(pt);
                }
                setDirty(true);
            }
        }
        else if (e.getSource() == pruefungen) {
            if ("ADD".equals(e.getActionCommand())) {
                // The new inspection is linked to the device's extension before the dialog opens.
                // It reaches the table only if the dialog ends with OK; otherwise it is discarded.
                Pruefung p = new Pruefung();
                p.setPruefungsErweiterung(getData().getErweiterung(PruefungsErweiterung.class));
                if (new PruefungsPanel(p).showDialog(this) == JOptionPane.OK_OPTION) {
                    model.add(p);
                    setDirty(true);
                }
            }
            else if ("REMOVE".equals(e.getActionCommand()) && pruefungen.getSelectedRow() >= 0) {
                model.remove(pruefungen.getSelectedRow());
                setDirty(true);
            }
            else if ("EDIT".equals(e.getActionCommand()) && pruefungen.getSelectedRow() >= 0) {
                int row = pruefungen.getSelectedRow();
                Pruefung p = model.get(row);
                if (new PruefungsPanel(p).showDialog(this) == JOptionPane.OK_OPTION) {
                    setDirty(true);
                }
                else {
                    // On cancel the inspection's validateable values are reset, so changes typed
                    // into the dialog are not kept.
                    ValidationUtilities.resetValidateableObjects(p);
                }
                // The row is redrawn in both cases, so it shows either the new values or the reset
                // ones.
                model.fireTableRowsUpdated(row, row);
            }
        }
    }

    /**
     * Offers the types not deleted that the device does not have yet.
     */
    private void addTypen()
    {
        EntityManager em = EntityManager.getDefaultEntityManager();
        try {
            em.startTransaction();
            // Every inspection type is read in a short transaction with an empty condition.
            // Deleted types and types the device already has are filtered out in memory
            // afterwards.
            List<PruefungsTyp> list = em.getByConditionAsList(PruefungsTyp.class, "", Integer.MAX_VALUE);
            em.closeTransaction();
            Utilities.filterDeleted(list);
            // Dropping the types the device already has keeps a type from being added twice. The
            // match depends on the equals of PruefungsTyp.
            list.removeIf(pt -> getData().getPruefungsTypen().contains(pt));
            DefaultSelectionModel<PruefungsTyp> smodel = new DefaultSelectionModel<PruefungsTyp>(Localize.getString("pruefung.name.text"), PruefungsTyp.class);
            smodel.setData(list);
            SelectionDialog<PruefungsTyp> dlg = new SelectionDialog<PruefungsTyp>(Workbench.getActiveWindow(), smodel);
            dlg.setCellRenderer(PruefungsTyp.class, new PruefungsTypRenderer());
            dlg.setVisible(true);
            // Selected rows index into the same filtered list that was given to the selection
            // model. If nothing is picked, the page stays clean.
            for (int row : dlg.getSelectedRows()) {
                getData().getPruefungsTypen().add(list.get(row));
                setDirty(true);
            }
        }
        catch (PersistenceException ex) {
            // A failed load is logged and rolled back, and no selection dialog is shown.
            LOG.error("", ex);
            try {
                em.rollbackTransaction();
            }
            catch (PersistenceException e1) {
                LOG.error("", e1);
            }
        }
    }
}
