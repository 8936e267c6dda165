/*
 * Small form that binds a text field to the name value of one Ehrung entry. accept is called
 * before saving and when the selection changes, but has no body.
 */
package de.bramezo.verein.ui.ehrung;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.verein.ehrung.Ehrung;
import de.bramezo.verein.ui.Localize;

import javax.swing.JLabel;

class EhrungEditorPanel extends PartitionedPanel
{
	private VTextField name;

	public EhrungEditorPanel(Ehrung ehrung)
	{
		setIndentSize(0);
		JLabel label = new JLabel(Localize.getString("name.text"));
		add(label);
		name = new VTextField(15);
		add(name);
		name.setValidateableObject(ehrung.getName());
	}

	public void accept()
	{
	}
}
