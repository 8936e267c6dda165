/*
 * A header strip with the list background colour, a bottom shadow line and padding sits at NORTH,
 * with the text in its centre and the image at its east. One body component sits at CENTER, and
 * setComponent swaps it. Constructors given no component leave the centre empty until setComponent
 * is called.
 */
package de.bramezo.gui;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A header with a text (HTML allowed) and an optional image on top of one component.
 */
public class TitledPanel extends JPanel
{
	private JLabel textLabel;
	private JLabel imageLabel;
	private JComponent component;

	public TitledPanel()
	{
		this(null, null, null);
	}

	public TitledPanel(String text)
	{
		this(null, text, null);
	}

	public TitledPanel(Image image, String text, JComponent component)
	{
		setLayout(new BorderLayout());
		JPanel header = new JPanel(new BorderLayout(10, 0));
		header.setBackground(UIManager.getColor("List.background"));
		header.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("controlShadow")),
				BorderFactory.createEmptyBorder(8, 10, 8, 10)));
		textLabel = new JLabel(text);
		imageLabel = new JLabel();
		header.add(textLabel, BorderLayout.CENTER);
		header.add(imageLabel, BorderLayout.EAST);
		add(header, BorderLayout.NORTH);
		// This is called even for a null image, so the label starts out with no icon.
		setImage(image);
		// setComponent adds its argument without a check, so null is kept out here.
		if(component != null)
		{
			setComponent(component);
		}
	}

	public void setText(String text)
	{
		textLabel.setText(text);
	}

	/**
	 * A null image removes it.
	 */
	public void setImage(Image image)
	{
		imageLabel.setIcon(image == null ? null : new ImageIcon(image));
	}

	/**
	 * Replaces the component below the header.
	 */
	public void setComponent(JComponent component)
	{
		// The old component is removed first because adding a new one to CENTER does not remove
		// the old child from the panel.
		if(this.component != null)
		{
			remove(this.component);
		}
		this.component = component;
		add(component, BorderLayout.CENTER);
		// revalidate and repaint are needed because the panel may already be showing.
		revalidate();
		repaint();
	}
}
