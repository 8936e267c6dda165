package de.bramezo.gui;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * Shows one of its components at a time. Cards are added with add(component, name) and keep the
 * order in which they were added.
 */
public class CardPanel extends JPanel
{
	private CardLayout layout = new CardLayout();

	public CardPanel()
	{
		setLayout(layout);
	}

	public void showCard(String name)
	{
		layout.show(this, name);
	}

	/**
	 * The card shown, or null when there is none.
	 */
	public Component getCurrentComponent()
	{
		for(Component c : getComponents())
		{
			if(c.isVisible())
			{
				return c;
			}
		}
		return null;
	}
}
