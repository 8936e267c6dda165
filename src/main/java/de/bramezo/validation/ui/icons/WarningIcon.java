/*
 * Paints a warning sign as a Swing icon: a rounded triangle filled with the background colour and
 * edged in a darker shade, then a black bar and dot forming an exclamation mark, all scaled to the
 * icon size. paintIcon saves the transform, antialiasing hint and paint first and restores them
 * last, so the caller's Graphics is left as found. getBackground supplies the fill and can be
 * overridden.
 */
package de.bramezo.validation.ui.icons;

import de.bramezo.gui.icons.RenderedIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class WarningIcon extends RenderedIcon
{
	
	public WarningIcon()
	{
	}
	
	public WarningIcon(int w, int h)
	{
		super(w, h);
		brighterFactor = 100;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		Graphics2D g2 = (Graphics2D)g;
		AffineTransform current = g2.getTransform();
		Object ah = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		Paint cp = g2.getPaint();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color oc;
        // fill background
        oc = getBackground();
        g2.setPaint(oc);
    	Path2D.Double bp = new Path2D.Double(Path2D.WIND_NON_ZERO, 4);
    	int w = getIconWidth();
    	int h = getIconHeight();
    	// Integer division sets the corners; for 24x24 the base starts at (2,20) and the top edges
    	// meet near (15,4) and (9,4), with the rounded apex pulled toward y=1.
    	bp.moveTo(w/10, h-h/5);
    	bp.curveTo(-w/20, h-1, w/5, h, w/5, h-1);
    	bp.lineTo(w-w/5, h-1);
    	bp.curveTo(w-w/5, h-1, w+w/20, h-1, w-w/10, h-h/5);
    	bp.lineTo(w/2+w/8, h/5);
    	bp.curveTo(w/2+w/10, h/15, w/2-w/10, h/15, w/2-w/8, h/5);
    	bp.closePath();
    	// Moves the triangle up by h/20, integer divided, so 1 pixel at height 24.
    	bp.transform(AffineTransform.getTranslateInstance(x, (double)y-h/20));
    	g2.fill(bp);
    	// Stroke width w/20 is clamped to 1, since widths under 20 would give 0.
    	g2.setStroke(new BasicStroke(w/20 < 1 ? 1 : w/20));
    	g2.setPaint(oc.darker());
    	g2.draw(bp);
    	g2.setColor(Color.black);
    	// The bar is kept at least 2 wide; at width 12, 12/8 gives 1.
    	int bw = getIconWidth()/8;
    	if(bw < 2)
    	{
    		bw = 2;
    	}
    	// For height 24 the bar runs from about y=5.3 to 16.8, and the dot starts near 18.5.
    	Shape rr = new RoundRectangle2D.Double(w/2-bw/2, h/4.5, bw, h/2.1, bw, bw);
    	Path2D p2d = new Path2D.Double(rr);
    	p2d.transform(AffineTransform.getTranslateInstance(x, y));
    	g2.fill(p2d);
    	rr = new RoundRectangle2D.Double(w/2-bw/2, h/1.3, bw, h/8, bw, bw);
    	p2d = new Path2D.Double(rr);
    	p2d.transform(AffineTransform.getTranslateInstance(x, y));
    	g2.fill(p2d);
    	
        g2.setTransform(current);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, ah);
        g2.setPaint(cp);

	}

	protected Color getBackground()
	{
		return new Color(240, 210, 80);
	}
	
	public static void main(String[] args)
	{
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.getContentPane().setLayout(new FlowLayout());
		{
			JLabel label = new JLabel(new WarningIcon(100, 100));
			f.getContentPane().add(label);
		}
		{
			JLabel label = new JLabel(new WarningIcon(24, 24));
			f.getContentPane().add(label);
		}
		{
			JLabel label = new JLabel(new WarningIcon(26, 26));
			f.getContentPane().add(label);
		}
		{
			JLabel label = new JLabel(new WarningIcon(16, 16));
			f.getContentPane().add(label);
		}
		{
			JLabel label = new JLabel(new WarningIcon(14, 14));
			f.getContentPane().add(label);
		}
		{
			JLabel label = new JLabel(new WarningIcon(12, 12));
			f.getContentPane().add(label);
		}
		f.pack();
		f.setVisible(true);
	}
}
