/*
 * A form of labels and fields for one inspection type, each field bound to one validateable value
 * of that type. showDialog shows the form in an OK/Cancel dialog and returns the result, and the
 * caller decides from it whether to keep the edits.
 */
package de.bramezo.verein.ui.geraet;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.validation.ui.VIntegerField;
import de.bramezo.validation.ui.VTextArea;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.ui.Localize;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Edits name, interval (months) and description of one inspection type. The fields write directly
 * into the given object.
 */
public class PruefungsTypPanel extends PartitionedPanel
{
    public PruefungsTypPanel(PruefungsTyp pt)
    {
        // Two columns, so each label sits next to its field and every pair takes one row.
        super(2);
        addSeparator(Localize.getString("PruefungsTypPanel.text"));
        ValidationComponentCreator cc = new ValidationComponentCreator();
        add(new JLabel(Localize.getString("pruefungstyp.name.text")));
        VTextField name = cc.createVTextField(20);
        name.setValidateableObject(pt.getName());
        add(name);
        add(new JLabel(Localize.getString("pruefungstyp.interval.text")));
        VIntegerField interval = cc.createVIntegerField(4);
        interval.setValidateableObject(pt.getInterval());
        add(interval);
        add(new JLabel(Localize.getString("pruefungstyp.beschreibung.text")));
        VTextArea beschreibung = cc.createVTextArea(4, 20);
        beschreibung.setValidateableObject(pt.getBeschreibung());
        // The text area is wrapped in a scroll pane so that a longer description scrolls inside
        // its four visible rows instead of enlarging the dialog.
        add(new JScrollPane(beschreibung));
    }

    /**
     * Returns the JOptionPane result: OK_OPTION (0), CANCEL_OPTION (2), or CLOSED_OPTION (-1) when
     * the window is closed.
     */
    public int showDialog(Component parent)
    {
        return JOptionPane.showConfirmDialog(parent, this, Localize.getString("PruefungsTypPanel.title.text"), JOptionPane.OK_CANCEL_OPTION);
    }
}
