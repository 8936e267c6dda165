/*
 * Configuration page that maintains the list of Funktion objects. activate builds the view and
 * loads all non-deleted Funktion records, on its first call only. Add, edit and remove commands
 * from the list change objects in memory and collect them in modifiedFunktion. save stores the
 * collected objects in one transaction and applies their values, and cancel resets them. Without
 * admin permission, or when loading fails, the whole page is disabled.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.authentication.Constants;
import de.bramezo.authentication.SessionManager;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.SwingUtils;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.configuration.AbstractConfigurationPage;
import de.bramezo.util.Utilities;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.validation.objects.VList;
import de.bramezo.validation.ui.VModifiableList;
import de.bramezo.verein.objects.Funktion;
import de.bramezo.verein.ui.Localize;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class FunktionsConfigurationPage extends AbstractConfigurationPage {
    private static final Log LOG = Log.getLogger(FunktionsConfigurationPage.class);

    /**
     * Every object added, edited or removed since the page was built; an object edited twice is
     * listed, stored and applied twice.
     */
    private List<Funktion> modifiedFunktion = new ArrayList<>();

    /**
     * Null until the first activate, which uses it as the marker that the page is already built.
     */
    private VModifiableList<Funktion> funktionen;

    /**
     * Stores all collected changes in one transaction and applies the values afterwards. A failure
     * is shown to the user and applies nothing. The list is not cleared, so a later save stores
     * them again.
     */
    @Override
    public void save() {
        EntityManager em = EntityManager.getDefaultEntityManager();
        try {
            em.startTransaction();
            for(int i = 0; i < modifiedFunktion.size(); i++) {
                // Removed objects are stored with deleted set, so their removal takes effect here.
                em.store(modifiedFunktion.get(i), Integer.MAX_VALUE);
            }
            em.closeTransaction();
        } catch(Exception ex) {
            LOG.error("", ex);
            try {
                em.rollbackTransaction();
            } catch(PersistenceException e) {
                LOG.error("", e);
            }
            JOptionPane.showMessageDialog(this, Localize.getString("save.failed.text"), Localize.getString("FunktionsConfigurationPage.name"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        // Reached only after a successful commit.
        for(int i = 0; i < modifiedFunktion.size(); i++) {
            ValidationUtilities.applyValidateableObjects(modifiedFunktion.get(i));
        }
    }

    public void activate() {
        if(funktionen == null) {
            createViews();
            // Checked after createViews so the components to disable exist.
            if(!SessionManager.isAccessAllowed(Constants.ADMIN_PERMISSION)) {
                SwingUtils.setEnabledRecursive(this, false);
            }
            EntityManager em = EntityManager.getDefaultEntityManager();
            try {
                em.startTransaction();
                List<Funktion> list = em.getByConditionAsList(Funktion.class, "", Integer.MAX_VALUE);
                // Drops objects marked deleted, so earlier removals do not reappear.
                Utilities.filterDeleted(list);
                VList<Funktion> vlist = new VList<>();
                vlist.setValue(list);
                funktionen.setValidateableObject(vlist);
                funktionen.setSingleSelection(true);
                em.closeTransaction();
            } catch(Exception ex) {
                LOG.error("", ex);
                // Without the list nothing can be changed here.
                SwingUtils.setEnabledRecursive(this, false);
                try {
                    em.rollbackTransaction();
                } catch(PersistenceException e) {
                    LOG.error("", e);
                }
            }
            // Registered whether or not loading succeeded.
            funktionen.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Commands from the list are dispatched by name; any other command is ignored.
                    if("ADD".equals(e.getActionCommand())) {
                        addNewFunktion();
                    } else if("REMOVE".equals(e.getActionCommand())) {
                        removeFunktion();
                    } else if("EDIT".equals(e.getActionCommand())) {
                        editFunktion();
                    }
                }
            });
        }
    }

    public void cancel() {
        // Resets each collected object's values; the list of collected objects itself is kept.
        super.cancel();
        for(int i = 0; i < modifiedFunktion.size(); i++) {
            ValidationUtilities.resetValidateableObjects(modifiedFunktion.get(i));
        }
    }

    /**
     * Edits the selection in a dialog and does nothing when nothing is selected; only OK records
     * it as changed, since showDialog already reset it otherwise.
     */
    protected void editFunktion() {
        Funktion st = funktionen.getSelectedItem();
        if(st != null) {
            FunktionsPanel up = new FunktionsPanel(st);
            int ret = up.showDialog(this);
            if(ret == JOptionPane.OK_OPTION) {
                modifiedFunktion.add(st);
            }
        }
    }

    protected void removeFunktion() {
        Funktion st = funktionen.getSelectedItem();
        if(st != null) {
            // Only marked here; the database sees the deletion on save, while the list drops it at
            // once.
            st.setDeleted(true);
            modifiedFunktion.add(st);
            funktionen.getValidateableObject().remove(st);
        }
    }

    protected void addNewFunktion() {
        // A new object reaches the list and the changes only on OK; otherwise it is dropped.
        Funktion st = new Funktion();
        FunktionsPanel up = new FunktionsPanel(st);
        int ret = up.showDialog(this);
        if(ret == JOptionPane.OK_OPTION) {
            modifiedFunktion.add(st);
            funktionen.getValidateableObject().add(st);
        }
    }

    private void createViews() {
        // A one-cell GridLayout lets the panel fill the whole page.
        setLayout(new GridLayout(1, 1));
        PartitionedPanel panel = new PartitionedPanel(2);
        add(panel);

        funktionen = new VModifiableList<>();
        funktionen.setCellRenderer(new FunktionRenderer());
        panel.add(funktionen, 1, 2, 1, 1.0, 1.0);
    }

    public String getHelpTitle() {
        return Localize.getString("FunktionsConfigurationPage.helptitle.text");
    }

}
