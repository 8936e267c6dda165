/*
 * Dialog content for editing one BeitragsArt: a text field for its type name and a number field
 * for its amount are bound straight to the object's validateable values, so typing changes the
 * object itself. showDialog wraps the panel in an OK/cancel dialog and resets the object unless
 * the user confirms.
 */
package de.bramezo.verein.ui.banking;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.log.Log;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.validation.ui.VDoubleField;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.ui.Localize;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class BeitragsArtPanel extends PartitionedPanel
{
	private static final Log LOG = Log.getLogger(BeitragsArtPanel.class);
	/**
	 * Kept so that showDialog can reset the edited values.
	 */
	private BeitragsArt beitragsart;

	public BeitragsArtPanel(BeitragsArt beitragsArt)
	{
		super(4);
		beitragsart = beitragsArt;
		addSeparator(Localize.getString("BeitragsArtPanel.text"));
		ValidationComponentCreator cc = new ValidationComponentCreator();
		JLabel label = new JLabel(Localize.getString("beitragsart.text"));
		add(label);
		VTextField tf = cc.createVTextField(15);
		add(tf);
		// Binding right after creation makes the field show the current name as soon as the dialog
		// opens.
		tf.setValidateableObject(beitragsArt.getBeitragsart());
		label = new JLabel(Localize.getString("betrag.text"));
		add(label);
		VDoubleField df = cc.createVDoubleField(5);
		add(df);
		df.setValidateableObject(beitragsArt.getBetrag());
	}

	/**
	 * Returns the JOptionPane result. Any result but OK_OPTION, closing the window too, resets the
	 * edits.
	 */
	public int showDialog(Component parent)
	{
		int ret = JOptionPane.showConfirmDialog(parent, this, Localize.getString("BeitragsArtPanel.title.text"), JOptionPane.OK_CANCEL_OPTION);
		if(ret != JOptionPane.OK_OPTION)
		{
			ValidationUtilities.resetValidateableObjects(beitragsart);
		}
		return ret;
	}
}
