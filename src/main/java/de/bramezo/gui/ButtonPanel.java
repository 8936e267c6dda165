package de.bramezo.gui;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A row or column of equally sized buttons. Its children are exactly the buttons, in the order of
 * the labels; each button's action command is its label.
 */
public class ButtonPanel extends JPanel
{
	/**
	 * @param orientation SwingConstants.HORIZONTAL (0) or SwingConstants.VERTICAL (1)
	 */
	public ButtonPanel(String[] labels, int orientation)
	{
		if(orientation == SwingConstants.VERTICAL)
		{
			setLayout(new GridLayout(0, 1, 0, 5));
		}
		else
		{
			setLayout(new GridLayout(1, 0, 5, 0));
		}
		for(String label : labels)
		{
			add(new JButton(label));
		}
	}

	/**
	 * The listener is added to every button, so the event's source is the button pressed.
	 */
	public void addActionListener(ActionListener l)
	{
		for(Component c : getComponents())
		{
			((AbstractButton) c).addActionListener(l);
		}
	}
}
