/*
 * Builds the edit form for one function history entry: a member button, a function combo box, and
 * from and to date fields in a two-column layout. The combo and the date fields are bound directly
 * to the entry's validateable values, and the member button writes the entry's member reference,
 * so every edit changes the entry itself. showDialog shows the form in an OK/Cancel dialog and
 * undoes those changes unless OK is chosen.
 */
package de.bramezo.verein.ui.funktionen;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.validation.ui.VComboBox;
import de.bramezo.validation.ui.VDateField;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.funktionen.FunctionHistoryEntry;
import de.bramezo.verein.objects.Funktion;
import de.bramezo.verein.ui.Localize;
import de.bramezo.verein.ui.mitglied.FunktionRenderer;
import de.bramezo.verein.ui.mitglied.SearchMitgliedAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class FunctionHistoryEntryPanel extends PartitionedPanel
{
    private static final Log LOG = Log.getLogger(FunctionHistoryEntryPanel.class);
    private FunctionHistoryEntry entry;
    private JButton mitglied;
    
    public FunctionHistoryEntryPanel(FunctionHistoryEntry p)
    {
        super(2);
        entry = p;
        addSeparator(Localize.getString("FunctionHistoryEntryPanel.text"));
        ValidationComponentCreator cc = new ValidationComponentCreator();

        JLabel label = new JLabel(Localize.getString("mitglied.name.text"));
        add(label);
        mitglied = new JButton();
        add(mitglied);
        mitglied.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                selectMitglied();
            }
        });
        // Sets the button text from the entry's current member before any selection is made.
        updateMitglied();
        
        label = new JLabel(Localize.getString("funktion.text"));
        add(label);
        VComboBox<Funktion> funktion = cc.createVComboBox();
        funktion.setRenderer(new FunktionRenderer());
        add(funktion);

        label = new JLabel(Localize.getString("von.text"));
        add(label);
        VDateField von = cc.createVDateField();
        add(von);

        label = new JLabel(Localize.getString("bis.text"));
        add(label);
        VDateField bis = cc.createVDateField();
        add(bis);

        
        EntityManager em = EntityManager.getDefaultEntityManager();
        try
        {
            em.startTransaction();
            // Functions are loaded into the combo inside a transaction; on failure it is rolled
            // back, and the combo may stay empty but is still bound below.
            ValidationComponentCreator.fillComboBox(funktion, Funktion.class);
            em.closeTransaction();
        }
        catch(Exception ex)
        {
            try
            {
                em.rollbackTransaction();
            }
            catch(PersistenceException e)
            {
                LOG.error("", e);
            }               
        }
        // Binding comes after filling, so the combo already holds the stored functions when it
        // takes the entry's function value.
        funktion.setValidateableObject(entry.getFunktion());
        von.setValidateableObject(entry.getStart());
        bis.setValidateableObject(entry.getEnd());
    }
    
    private void updateMitglied()
    {
        // The button shows the member's name, or the localized select prompt while the entry has
        // no member.
        if(entry.getMitglied().isNotNull())
        {
            mitglied.setText(entry.getMitglied().getValue().getName());
        }
        else
        {
            mitglied.setText(Localize.getString("SELECT.text"));
        }
    }
    
    protected void selectMitglied()
    {
        // Only the first member of a non-empty result is taken; a null or empty result leaves the
        // entry's member unchanged.
        List<Mitglied> ms = SearchMitgliedAction.searchMitglieder(true, true);
        if(ms != null && ms.size() > 0)
        {
            entry.getMitglied().setValue(ms.get(0));
            updateMitglied();
        }
    }

    /**
     * Returns the JOptionPane result. Any result but OK_OPTION, closing the window too, resets the
     * entry, its member included.
     */
    public int showDialog(Component parent)
    {
        int ret = JOptionPane.showConfirmDialog(parent, this, Localize.getString("FunctionHistoryEntryPanel.title.text"), JOptionPane.OK_CANCEL_OPTION);
        if(ret != JOptionPane.OK_OPTION)
        {
            ValidationUtilities.resetValidateableObjects(entry);
            // The member reference is not among the entry's collected values.
            entry.getMitglied().reset();
        }
        return ret;
    }
}
