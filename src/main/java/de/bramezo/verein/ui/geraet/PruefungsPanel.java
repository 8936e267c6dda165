/*
 * Builds a four-column form for one test, binding combo boxes for type and result, a date field, a
 * cost field and a comment area to the test's validateable values. The combo boxes are filled
 * inside a transaction before being bound. showDialog shows the form in an OK/Cancel dialog and
 * returns the chosen option.
 */
package de.bramezo.verein.ui.geraet;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.renderer.NamedObjectRenderer;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.validation.ui.VComboBox;
import de.bramezo.validation.ui.VDateField;
import de.bramezo.validation.ui.VDoubleField;
import de.bramezo.validation.ui.VNamedObjectRenderer;
import de.bramezo.validation.ui.VTextArea;
import de.bramezo.verein.geraet.Pruefung;
import de.bramezo.verein.geraet.PruefungsResultat;
import de.bramezo.verein.geraet.PruefungsTyp;
import de.bramezo.verein.ui.Localize;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class PruefungsPanel extends PartitionedPanel
{
    private static final Log LOG = Log.getLogger(PruefungsPanel.class);
    
    public PruefungsPanel(Pruefung p)
    {
        super(4);
        // Plausibility rules are added before any field is bound to the test's values.
        p.addDefaultPlausibilities();
        addSeparator(Localize.getString("PruefungsPanel.text"));
        ValidationComponentCreator cc = new ValidationComponentCreator();
        JLabel label = new JLabel(Localize.getString("pruefung.name.text"));
        add(label);
        VComboBox<PruefungsTyp> typ = cc.createVComboBox();
        typ.setRenderer(new VNamedObjectRenderer());
        add(typ);
        label = new JLabel(Localize.getString("pruefung.ergebnis.text"));
        add(label);
        VComboBox<PruefungsResultat> ergebnis = cc.createVComboBox();
        ergebnis.setRenderer(new NamedObjectRenderer());
        add(ergebnis);
        label = new JLabel(Localize.getString("pruefung.datum.text"));
        add(label);
        VDateField datum = cc.createVDateField();
        datum.setValidateableObject(p.getTermin());
        add(datum);
        label = new JLabel(Localize.getString("pruefung.kosten.text"));
        add(label);
        VDoubleField kosten = cc.createVDoubleField(5);
        kosten.setValidateableObject(p.getKosten());
        add(kosten);
        label = new JLabel(Localize.getString("kommentar.text"));
        add(label);
        VTextArea kommentar = cc.createVTextArea(4, 30);
        kommentar.setValidateableObject(p.getKommentar());
        add(new JScrollPane(kommentar), 2, 3, 1);

        EntityManager em = EntityManager.getDefaultEntityManager();
        try {
            em.startTransaction();
            // Types come from the store by class; results come from PruefungsResultat.getAll.
            ValidationComponentCreator.fillComboBox(typ, PruefungsTyp.class);
            ValidationComponentCreator.fillComboBox(ergebnis, PruefungsResultat.getAll());
            em.closeTransaction();
        }
        catch (PersistenceException e) {
            LOG.error("", e);
            try {
                em.rollbackTransaction();
            }
            catch (PersistenceException e1) {
                LOG.error("", e1);
            }
        }
        
        // Binding comes after filling, and runs even when loading failed.
        typ.setValidateableObject(p.getPruefungsTyp());
        ergebnis.setValidateableObject(p.getResultat());
    }
    
    public int showDialog(Component parent)
    {
        // Returns JOptionPane.OK_OPTION, CANCEL_OPTION or CLOSED_OPTION when the dialog is closed
        // without a button.
        return JOptionPane.showConfirmDialog(
                parent, this, Localize.getString("PruefungsPanel.title.text"), JOptionPane.OK_CANCEL_OPTION);
    }

}
