/*
 * Form with a read-only field for the Ehrung's name and an editable date field bound to the
 * award's date. showDialog places the form in an OK/Cancel dialog and returns the chosen option.
 * Callers compare that option with JOptionPane.OK_OPTION before keeping a new award.
 */
package de.bramezo.verein.ui.ehrung;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.log.Log;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.validation.ui.VDateField;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.verein.ehrung.EhrungVerleihung;
import de.bramezo.verein.ui.Localize;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/*
 * Panel to edit EhrungVerleihung-Objects. All DB-Accesses take place in the caller, e.g. EhrungPage.
 */
public class EhrungVerleihungPanel extends PartitionedPanel
{
	private static final Log LOG = Log.getLogger(EhrungVerleihungPanel.class);

	public EhrungVerleihungPanel(EhrungVerleihung dv)
	{
		super(4);
		// Default plausibility checks are added to the award each time a panel is built for it,
		// before its fields are bound.
		dv.addDefaultPlausibilities();
		addSeparator(Localize.getString("EhrungVerleihungPanel.text"));

		ValidationComponentCreator cc = new ValidationComponentCreator();
		JLabel label = new JLabel(Localize.getString("ehrung.name.text"));
		add(label);
		VTextField name = cc.createVTextField(15);
		name.setValidateableObject(dv.getEhrung().getName());
		// The name belongs to the chosen Ehrung and is only displayed here, never edited.
		name.setEditable(false);
		add(name);

		label = new JLabel(Localize.getString("ehrung.datum.text"));
		add(label);
		VDateField datum = cc.createVDateField();
		datum.setValidateableObject(dv.getDatum());
		add(datum);
	}

	public int showDialog(Component parent)
	{
		// Returns OK_OPTION or CANCEL_OPTION, or CLOSED_OPTION when the window is closed without a
		// button.
		return JOptionPane.showConfirmDialog(parent, this, Localize.getString("EhrungVerleihungPanel.title.text"), JOptionPane.OK_CANCEL_OPTION);
	}
}
