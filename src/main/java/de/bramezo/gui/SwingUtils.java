package de.bramezo.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SwingUtils
{
	/**
	 * A JComponent whose client property of this name is Boolean.TRUE keeps its enabled state in
	 * setEnabledRecursive unless forced; its children are still changed.
	 */
	public static final String CLIENT_PROPERTY_IGNORE_ENABLE_RECURSIVE = "CLIENT_PROPERTY_IGNORE_ENABLE_RECURSIVE";

	public static void setEnabledRecursive(Component c, boolean enabled)
	{
		setEnabledRecursive(c, enabled, false);
	}

	/**
	 * Enables or disables c and everything inside it. force also changes the components marked
	 * with CLIENT_PROPERTY_IGNORE_ENABLE_RECURSIVE.
	 */
	public static void setEnabledRecursive(Component c, boolean enabled, boolean force)
	{
		boolean ignore = c instanceof JComponent
				&& Boolean.TRUE.equals(((JComponent) c).getClientProperty(CLIENT_PROPERTY_IGNORE_ENABLE_RECURSIVE));
		if(force || !ignore)
		{
			c.setEnabled(enabled);
		}
		if(c instanceof Container)
		{
			for(Component child : ((Container) c).getComponents())
			{
				setEnabledRecursive(child, enabled, force);
			}
		}
	}

	public static void setTooltipRecursive(JComponent c, String text)
	{
		c.setToolTipText(text);
		for(Component child : c.getComponents())
		{
			if(child instanceof JComponent)
			{
				setTooltipRecursive((JComponent) child, text);
			}
		}
	}

	/**
	 * The index of c among the children of parent, or -1.
	 */
	public static int indexOf(Container parent, Component c)
	{
		for(int i = 0; i < parent.getComponentCount(); i++)
		{
			if(parent.getComponent(i) == c)
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves the window so that it lies on the screen, as far as its size allows.
	 */
	public static void moveIntoScreen(Window w)
	{
		Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		int x = Math.max(screen.x, Math.min(w.getX(), screen.x + screen.width - w.getWidth()));
		int y = Math.max(screen.y, Math.min(w.getY(), screen.y + screen.height - w.getHeight()));
		w.setLocation(x, y);
	}

	/**
	 * Puts the components side by side into one panel, so that they take one cell of a form.
	 */
	public static JComponent wrapComponents(JComponent... components)
	{
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		for(int i = 0; i < components.length; i++)
		{
			gbc.gridx = i;
			gbc.insets = new Insets(0, i == 0 ? 0 : 4, 0, 0);
			panel.add(components[i], gbc);
		}
		return panel;
	}
}
