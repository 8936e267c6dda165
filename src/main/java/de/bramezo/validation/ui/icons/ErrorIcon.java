/*
 * Paints a red error icon: the inherited drawCircle call comes first, then two rounded bars in the
 * list background colour are filled crosswise and turned 45° about the icon centre, forming an X.
 * The bar sizes scale with the width passed to the constructor, and the rotation centre uses both
 * width and height. A main method shows the icon at four sizes in one frame.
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
import java.awt.geom.RoundRectangle2D;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class ErrorIcon extends RenderedIcon
{   
    public ErrorIcon()
    {
    }

    public ErrorIcon(int width, int height)
    {
        super(width, height);
        // Only this sized constructor sets brighterFactor to 100; the no-argument constructor
        // leaves the inherited value as it is.
        brighterFactor = 100;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        Graphics2D g2 = (Graphics2D) g;
        // Transform, antialias hint and paint are saved and restored at the end, because the
        // Graphics is shared with whoever paints around the icon.
        AffineTransform orgAt = g2.getTransform();
        Object orgRh = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Paint orgPaint = g2.getPaint();
        
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        drawCircle(c, g, x, y);
        
        // Both bars use the look-and-feel's list background colour, read from UIManager on each
        // paint.
        g2.setPaint(UIManager.getColor("List.background"));
        // For width 12: barWidth = 12/9 + 1 ≈ 2.33, startBar1 = (12 - 2.33)/2 ≈ 4.83, startBar2 =
        // 12/6 = 2, so each bar is 12 - 2 - 2 = 8 long.
        double barWidth = (double) width / 9 + 1;
        double startBar1 = (width - barWidth) / 2;
        // width / 6 is integer division, so width 26 gives 4 rather than 4.33; width / 2 and
        // height / 2 below also truncate for odd sizes.
        double startBar2 = width / 6;
        // Translating first puts the rotation centre (width/2, height/2) in icon-local
        // coordinates, so the two crossing bars turn 45° about the icon centre.
        g2.transform(AffineTransform.getTranslateInstance(x, y));
        g2.transform(AffineTransform.getRotateInstance(Math.PI / 4, width / 2, height / 2));
        // Before rotation this bar is vertical and centred horizontally; an arc equal to barWidth
        // fully rounds its ends, and the next line swaps x and y for the horizontal bar.
        g2.fill(new RoundRectangle2D.Double(startBar1, startBar2, barWidth, width - startBar2 - startBar2, barWidth, barWidth));
        g2.fill(new RoundRectangle2D.Double(startBar2, startBar1, width - startBar2 - startBar2, barWidth, barWidth, barWidth));

        g2.setTransform(orgAt);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, orgRh);
        g2.setPaint(orgPaint);
    }

    protected Color getBackground()
    {
        // Fixed red, with a new Color built on each call.
        return new Color(255, 60, 60);
    }

    public static void main(String[] args)
    {
        JFrame frame = new JFrame();
        frame.getContentPane().setLayout(new FlowLayout());
        // Each label gets its own icon, and FlowLayout puts the four sizes side by side in one
        // row.
        JLabel label = new JLabel(new ErrorIcon(100, 100));
        frame.getContentPane().add(label);
        label = new JLabel(new ErrorIcon(24, 24));
        frame.getContentPane().add(label);
        label = new JLabel(new ErrorIcon(26, 26));
        frame.getContentPane().add(label);
        label = new JLabel(new ErrorIcon(10, 10));
        frame.getContentPane().add(label);
        frame.pack();
        frame.setVisible(true);        
    }
}
