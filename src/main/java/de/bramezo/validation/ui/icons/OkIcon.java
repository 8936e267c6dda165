/*
 * Renders an OK icon scaled to any size: the inherited drawCircle paints first, then one closed
 * eight-point polygon is filled over it in the list background colour. getBackground is overridden
 * to return a green, and main shows the icon at four sizes in a frame.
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

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class OkIcon extends RenderedIcon
{

    public OkIcon()
    {
    }

    public OkIcon(int width, int height)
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

        // Points mix int and double division; at 12 by 12 they run roughly (2,6), (4.3,10),
        // (5.7,11), (7.1,10), (10,2), (8.6,2.7), (5.3,7.2), (4,6.3) before the path closes.
        Path2D path = new Path2D.Double(Path2D.WIND_NON_ZERO, 4);
        path.moveTo(getIconWidth() / 5, getIconHeight() / 2);
        path.lineTo(getIconWidth() / 2.8, getIconHeight() - getIconHeight() / 5);
        path.lineTo(getIconWidth() / 2.1, getIconHeight() - getIconHeight() / 7);
        path.lineTo(getIconWidth() / 1.7, getIconHeight() - getIconHeight() / 5);
        path.lineTo(getIconWidth() - getIconWidth() / 6, getIconHeight() / 5);
        path.lineTo(getIconWidth() - getIconWidth() / 3.5, getIconHeight() / 4.5);
        path.lineTo(getIconWidth() / 2.25, getIconHeight() - getIconHeight() / 2.5);
        path.lineTo(getIconWidth() / 3, getIconHeight() / 1.9);
        path.closePath();
        // The path is built at the origin and moved to x, y, leaving the Graphics transform
        // untouched.
        path.transform(AffineTransform.getTranslateInstance(x, y));
        g2.fill(path);

        g2.setTransform(orgAt);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, orgRh);
        g2.setPaint(orgPaint);
    }

    protected Color getBackground()
    {
        return new Color(60, 230, 60);
    }

    public static void main(String[] args)
    {
        JFrame frame = new JFrame();
        frame.getContentPane().setLayout(new FlowLayout());
        JLabel label = new JLabel(new OkIcon(100, 100));
        frame.getContentPane().add(label);
        label = new JLabel(new OkIcon(24, 24));
        frame.getContentPane().add(label);
        label = new JLabel(new OkIcon(26, 26));
        frame.getContentPane().add(label);
        label = new JLabel(new OkIcon(10, 10));
        frame.getContentPane().add(label);
        frame.pack();
        frame.setVisible(true);
    }
}
