package de.bramezo.gui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

import javax.swing.Icon;

/**
 * An icon drawn in code, in a background colour given by the subclass.
 */
public abstract class RenderedIcon implements Icon
{
	protected int width;
	protected int height;
	/**
	 * How much lighter, per colour channel, the highlight of drawCircle is than the background.
	 */
	protected int brighterFactor;

	public RenderedIcon()
	{
		this(16, 16);
	}

	public RenderedIcon(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getIconWidth()
	{
		return width;
	}

	public int getIconHeight()
	{
		return height;
	}

	protected abstract Color getBackground();

	/**
	 * A filled circle of the icon's size at x, y: the background colour, lit from the top left,
	 * with a darker rim. Leaves the paint changed.
	 */
	protected void drawCircle(Component c, Graphics g, int x, int y)
	{
		Graphics2D g2 = (Graphics2D) g;
		Color bg = getBackground();
		Color light = new Color(Math.min(255, bg.getRed() + brighterFactor), Math.min(255, bg.getGreen() + brighterFactor),
				Math.min(255, bg.getBlue() + brighterFactor));
		Ellipse2D circle = new Ellipse2D.Double(x, y, width - 1, height - 1);
		g2.setPaint(new GradientPaint(x, y, light, x + width * 0.7f, y + height * 0.7f, bg));
		g2.fill(circle);
		g2.setPaint(bg.darker());
		g2.draw(circle);
	}
}
