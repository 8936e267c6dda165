/*
 * Draws the outline of a paper sheet with a cut corner, filled with getBackground. Short ruled
 * lines are drawn below the fold. For the default 16 by 16 size, left is x+2, right is x+13 and
 * fold is 4.
 */
package de.bramezo.gui.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

/**
 * A sheet of paper with a folded corner.
 */
public class FileIcon extends RenderedIcon
{
	public FileIcon()
	{
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		int left = x + width / 8;
		int right = x + width - width / 8 - 1;
		int bottom = y + height - 1;
		int fold = width / 4;
		Polygon sheet = new Polygon(new int[] { left, right - fold, right, right, left }, new int[] { y, y, y + fold, bottom,
				bottom }, 5);
		g.setColor(getBackground());
		g.fillPolygon(sheet);
		g.setColor(Color.darkGray);
		g.drawPolygon(sheet);
		g.drawLine(right - fold, y, right - fold, y + fold);
		g.drawLine(right - fold, y + fold, right, y + fold);
		// A line is drawn every second pixel from just below the fold down to two pixels above the
		// bottom edge.
		for(int ly = y + fold + 2; ly < bottom - 1; ly += 2)
		{
			g.drawLine(left + 2, ly, right - 2, ly);
		}
	}

	/**
	 * Subclasses override this to change the paper colour.
	 */
	protected Color getBackground()
	{
		return Color.white;
	}
}
