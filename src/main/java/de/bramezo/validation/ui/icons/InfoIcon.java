/*
 * Renders an information icon scaled to any size: the inherited drawCircle paints first, then a
 * tall rounded bar above a short rounded dot are filled over it in the list background colour.
 * getBackground is overridden to return a blue, and main shows the icon at four sizes in a frame.
 */
package de.bramezo.validation.ui.icons;

import de.bramezo.gui.icons.RenderedIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class InfoIcon extends RenderedIcon
{
    public InfoIcon()
    {
    }

    public InfoIcon(int width, int height)
    {
        super(width, height);
        // brighterFactor is set only by this sized constructor; the no-argument one keeps the base
        // default.
        brighterFactor = 100;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        Graphics2D g2 = (Graphics2D) g;
        // Transform, antialiasing hint and paint are saved here and restored at the end, so the
        // caller's Graphics is left as it was.
        AffineTransform orgAt = g2.getTransform();
        Object orgRh = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Paint orgPaint = g2.getPaint();

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        drawCircle(c, g, x, y);

        g2.setPaint(UIManager.getColor("List.background"));

        // Sizes use int division: at 12 by 12 the bar is 2 wide, starts at x 5, y 2 and is 6 tall;
        // the dot starts at about y 8.6 and is 2 tall.
        int pointWidth = getIconWidth() / 5;

        RoundRectangle2D rr2d = new RoundRectangle2D.Double(getIconWidth() / 2 - pointWidth / 2, getIconHeight() / 6, pointWidth, getIconHeight() / 2, pointWidth, pointWidth);
        Path2D path2d = new Path2D.Double(rr2d);
        // Shapes are built at the origin and moved to x, y, leaving the Graphics transform
        // untouched.
        path2d.transform(AffineTransform.getTranslateInstance(x, y));
        g2.fill(path2d);

        rr2d = new RoundRectangle2D.Double(getIconWidth() / 2 - pointWidth / 2, getIconHeight() / 1.4, pointWidth, getIconHeight() / 5, pointWidth, pointWidth);
        path2d = new Path2D.Double(rr2d);
        path2d.transform(AffineTransform.getTranslateInstance(x, y));
        g2.fill(path2d);

        g2.setTransform(orgAt);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, orgRh);
        g2.setPaint(orgPaint);
    }

    protected Color getBackground()
    {
        return new Color(60, 60, 255);
    }

    public static void main(String[] args)
    {
        JFrame frame = new JFrame();
        frame.getContentPane().setLayout(new FlowLayout());
        JLabel label = new JLabel(new InfoIcon(100, 100));
        frame.getContentPane().add(label);
        label = new JLabel(new InfoIcon(24, 24));
        frame.getContentPane().add(label);
        label = new JLabel(new InfoIcon(26, 26));
        frame.getContentPane().add(label);
        label = new JLabel(new InfoIcon(10, 10));
        frame.getContentPane().add(label);
        frame.pack();
        frame.setVisible(true);
    }
}
