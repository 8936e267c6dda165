/*
 * Form with one text field bound to a Funktion's name, used to add and edit Funktion objects.
 * Edits go into the bound name as typed. showDialog shows the panel in an OK/Cancel dialog and
 * resets the object unless OK is chosen, so callers keep or discard it by the returned value.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.log.Log;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.verein.objects.Funktion;
import de.bramezo.verein.ui.Localize;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class FunktionsPanel extends PartitionedPanel {
    private static final Log LOG = Log.getLogger(FunktionsPanel.class);

    /**
     * Kept so showDialog can reset the object edited here.
     */
    private Funktion funktion;

    public FunktionsPanel(Funktion funktion) {
        super(4);
        this.funktion = funktion;
        addSeparator(Localize.getString("FunktionsPanel.text"));
        ValidationComponentCreator cc = new ValidationComponentCreator();
        JLabel label = new JLabel(Localize.getString("funktion.name.text"));
        add(label);

        VTextField tf = cc.createVTextField(15);
        add(tf);
        // Typed text goes into funktion's name, which showDialog resets on cancel.
        tf.setValidateableObject(funktion.getName());

    }

    /**
     * Returns the JOptionPane result. Any result but OK_OPTION, closing the window too, resets
     * the fields.
     */
    public int showDialog(Component parent) {
        int ret = JOptionPane.showConfirmDialog(parent,
                this,
                Localize.getString("FunktionsPanel.title.text"),
                JOptionPane.OK_CANCEL_OPTION);
        if(ret != JOptionPane.OK_OPTION) {
            ValidationUtilities.resetValidateableObjects(funktion);
        }
        return ret;
    }

}
