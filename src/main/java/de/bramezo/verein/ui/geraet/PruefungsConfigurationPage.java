/*
 * Lets the user view, add, edit and remove test types in a table. Changes are not written at once:
 * each touched type goes into a pending list, which save stores in one transaction and cancel
 * resets. activate builds the views once, loads all types and wraps them in a table model. The
 * table's ADD, REMOVE and EDIT commands reach actionPerformed, which opens a PruefungsTypPanel
 * dialog or flags rows as deleted. activate must run before any action event, because the table
 * and model are created there.
 */
package de.bramezo.verein.ui.geraet;

import de.bramezo.gui.ModifiableTable;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.configuration.AbstractConfigurationPage;
import de.bramezo.util.Utilities;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.validation.objects.VList;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.ui.Localize;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class PruefungsConfigurationPage extends AbstractConfigurationPage implements ActionListener
{
    private static final Log LOG = Log.getLogger(PruefungsConfigurationPage.class);
    private ModifiableTable<PruefungsTyp> pruefungstypen;
    /**
     * Types touched since loading. Removed types stay here after they leave the model, so their
     * deleted flag still reaches the store on save.
     */
    private List<PruefungsTyp> newOrChanged = new ArrayList<PruefungsTyp>();
    private PartitionedPanel contentPanel;
    private PruefungsTypTableModel model;
    private JComponent verticalGlue;

    /**
     * After the base cancel, every pending type has its validateable values reset, undoing edits
     * that were applied in the dialogs.
     */
    @Override
    public void cancel()
    {
        super.cancel();
        for (PruefungsTyp pt : newOrChanged) {
            ValidationUtilities.resetValidateableObjects(pt);
        }
    }

    /**
     * All pending types are stored in one transaction. On a PersistenceException it is rolled back,
     * the error is logged and the user is told.
     */
    public void save()
    {
        EntityManager em = EntityManager.getDefaultEntityManager();
        try {
            em.startTransaction();
            for (PruefungsTyp pt : newOrChanged) {
                em.store(pt, Integer.MAX_VALUE);
                ValidationUtilities.applyValidateableObjects(pt);
            }
            em.closeTransaction();
        }
        catch (PersistenceException e) {
            LOG.error("Unable to store PruefungsTypen", e);
            try {
                em.rollbackTransaction();
            }
            catch (PersistenceException e1) {
                // A failed rollback is only logged, so the user still gets the error dialog below.
                LOG.error("", e1);
            }
            JOptionPane.showMessageDialog(this, Localize.getString("save.failed.text"), Localize.getString("PruefungsConfigurationPage.name"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * createViews returns early after the first call, so later activations only reload the data
     * and replace the model; the pending list is not cleared here.
     */
    public void activate()
    {
        createViews();
        EntityManager em = EntityManager.getDefaultEntityManager();
        try {
            em.startTransaction();
            // An empty condition and no row limit load every type, ordered by name.
            List<PruefungsTyp> list = em.getByConditionAsList(PruefungsTyp.class, "", "name", 0, Integer.MAX_VALUE);
            // removed types keep their row with the deleted flag, as on the sibling pages
            Utilities.filterDeleted(list);
            em.closeTransaction();
            VList<PruefungsTyp> vlist = new VList<PruefungsTyp>();
            vlist.setValue(list);
            model = new PruefungsTypTableModel(vlist);
            pruefungstypen.setModel(model);
        }
        catch (Exception e) {
            LOG.error("Unable to load Dienstgrad", e);
            try {
                em.rollbackTransaction();
            }
            catch (PersistenceException e1) {
                LOG.error("", e1);
            }
        }
    }
    
    private void createViews()
    {
        // Guards against building the components twice when the page is activated again.
        if (this.contentPanel != null) return;
        setLayout(new GridLayout(1, 1));
        this.contentPanel = new PartitionedPanel(1);
        contentPanel.setIndentSize(5);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        this.pruefungstypen = new ModifiableTable<>();
        this.contentPanel.setAnchor(GridBagConstraints.NORTH);
        this.contentPanel.add(pruefungstypen, 1, 1, 1, 1d, 0d);
                
        
        this.verticalGlue = this.contentPanel.addVerticalGlue();
        
        // The table reports its buttons as action commands, which actionPerformed dispatches.
        this.pruefungstypen.addActionListener(this);
        
        add(contentPanel);
        
    }

    public String getHelpTitle()
    {
        return Localize.getString("PruefungsConfigurationPage.helptitle.text");
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Events from any other source are ignored.
        if (e.getSource() == this.pruefungstypen) {
            if ("ADD".equals(e.getActionCommand())) {
                PruefungsTyp pt = new PruefungsTyp();
                pt.getName().setValue("Neue Pruefung");
                // Applying right after setting the default name makes it the baseline value before
                // the dialog edits it.
                ValidationUtilities.applyValidateableObjects(pt);
                PruefungsTypPanel ppanel = new PruefungsTypPanel(pt);
                int ret = ppanel.showDialog(this);
                // Only OK keeps the new type. Any other value discards it.
                if (ret == JOptionPane.OK_OPTION) {
                    model.add(pt);
                    newOrChanged.add(pt);
                }
            }
            else if ("REMOVE".equals(e.getActionCommand())) {
                // collect first, removing shifts the row indices
                List<PruefungsTyp> selected = new ArrayList<PruefungsTyp>();
                // Selected view rows are mapped to model indices because the table may be sorted;
                // for example, view row 0 could be model row 3.
                for(int row : pruefungstypen.getSelectedRows())
                {
                    selected.add(model.get(pruefungstypen.getTable().convertRowIndexToModel(row)));
                }
                for(PruefungsTyp pt : selected)
                {
                    // The type is flagged rather than just dropped, and kept in the pending list,
                    // so save writes the deletion.
                    pt.setDeleted(true);
                    model.remove(pt);
                    newOrChanged.add(pt);
                }
            }
            else if ("EDIT".equals(e.getActionCommand())) {
                edit();
            }
        }
    }

    /**
     * Expects exactly one selected row; the dialog edits the loaded object directly.
     */
    private void edit()
    {
        int row = pruefungstypen.getSelectedRow();
        row = pruefungstypen.getTable().convertRowIndexToModel(row);
        PruefungsTyp pt = model.get(row);
        PruefungsTypPanel ppanel = new PruefungsTypPanel(pt);
        int ret = ppanel.showDialog(this);
        if (ret == JOptionPane.OK_OPTION) {
            newOrChanged.add(pt);
        }
        else {
            // Cancel resets the object's validateable values to their last applied state.
            ValidationUtilities.resetValidateableObjects(pt);
        }
        // The row is refreshed on both outcomes, since the dialog may have changed the displayed
        // values before being cancelled.
        model.fireTableRowsUpdated(row, row);
    }

}
