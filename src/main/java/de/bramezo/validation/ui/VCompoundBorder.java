package de.bramezo.validation.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * Unlike CompoundBorder, this paints the inside border first, so the outside border ends up drawn
 * on top of it.
 */
class VCompoundBorder extends CompoundBorder
{
    public VCompoundBorder(Border outsideBorder, Border insideBorder)
    {
        super(outsideBorder, insideBorder);
    }

    /**
     * Paints the compound border by painting the inside border at the
     * location determined by the outside border's insets and then painting
     * the outside border with the specified graphics.
     * 
     * @param c
     *            the component for which this border is being painted
     * @param g
     *            the paint graphics
     * @param x
     *            the x position of the painted border
     * @param y
     *            the y position of the painted border
     * @param width
     *            the width of the painted border
     * @param height
     *            the height of the painted border
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int width,
            int height)
    {
        if(insideBorder != null)
        {
            int xPos = x;
            int yPos = y;
            int backW = width;
            int backH = height;
            if(outsideBorder != null)
            {
                Insets outs = outsideBorder.getBorderInsets(c);
                xPos = xPos + outs.left;
                yPos = yPos + outs.top;
                // The inside border gets the area within the outside insets. For example, width
                // 100 with left 2 and right 3 gives 95 wide, starting at x+2.
                backW = backW - outs.right - outs.left;
                backH = backH - outs.bottom - outs.top;
            }
            insideBorder.paintBorder(c, g, xPos, yPos, backW, backH);
        }
        if(outsideBorder != null)
        {
            outsideBorder.paintBorder(c, g, x, y, width, height);
        }
    }
}
