/*
 * Paints a solid rectangle of a fixed colour and size, given at construction, at the position
 * Swing passes.
 */
package de.bramezo.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A rectangle filled with one colour.
 */
public class ColorIcon implements Icon
{
	private Color color;
	private int width;
	private int height;

	public ColorIcon(Color color, int width, int height)
	{
		this.color = color;
		this.width = width;
		this.height = height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		g.setColor(color);
		// The component argument is not used; the rectangle always fills exactly width × height
		// from (x, y).
		g.fillRect(x, y, width, height);
	}

	public int getIconWidth()
	{
		return width;
	}

	public int getIconHeight()
	{
		return height;
	}
}
