/*
 * Paints a see-through validation border: the inset strips are filled with the parent's
 * background, and for the nearest validateable component up the hierarchy an icon for its most
 * important validation result is drawn in the top-right corner. The default insets leave 3 pixels
 * on top and 6 on the right; the int constructor replaces the right inset so a 12-pixel icon fits.
 */
package de.bramezo.validation.ui;

import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidationResult;
import de.bramezo.validation.ValidationResult.ValidationResultType;
import de.bramezo.validation.ui.icons.ErrorIcon;
import de.bramezo.validation.ui.icons.InfoIcon;
import de.bramezo.validation.ui.icons.WarningIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.border.Border;

public class ValidationBorder implements Border
{
    private Insets insets = new Insets(3, 0, 0, 6);
    
    public ValidationBorder(int rightInset)
    {
        insets.right = rightInset;
    }

    public ValidationBorder()
    {
    }

    public Insets getBorderInsets(Component c)
    {
        // Returns a copy so a caller changing the insets cannot alter this border's own.
        return (Insets) insets.clone();
    }

    public boolean isBorderOpaque()
    {
        return false;
    }

    public static Border createCompoundBorder(Border b)
    {
        // The validation border here keeps the default 6-pixel right inset.
        return new VCompoundBorder(new ValidationBorder(), b);
    }
    
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        ValidateableComponent<?> vcom = getValidateableComponent(c);
        ValidateableObject<?> vobj = vcom.getValidateableObject();
        
        Insets insets = getBorderInsets(c);
        g.setColor(c.getParent().getBackground());
        // The four strips are measured from the component's own size, not from the x, y, width and
        // height passed in.
        g.fillRect(0, 0, insets.left, c.getHeight());
        g.fillRect(0, 0, c.getWidth(), insets.top);
        g.fillRect(c.getWidth() - insets.right, 0, insets.right, c.getHeight());
        g.fillRect(0, c.getHeight() - insets.bottom, c.getWidth(), insets.bottom);

        if(vobj != null)
            {
            ValidationResult mir = vobj.getMostImportantValidationResult();
            Icon icon = null;
            if(mir != null)
            {
                // FATAL only changes the colour and leaves icon null; OK and any other type draw
                // no icon either.
                if(mir.getType() == ValidationResultType.FATAL)
                {
                    g.setColor(Color.CYAN);
                }
                else if(mir.getType() == ValidationResultType.ERROR)
                {
                    g.setColor(Color.RED);
                    icon = new ErrorIcon(12, 12);
                }
                else if(mir.getType() == ValidationResultType.WARNING)
                {
                    g.setColor(Color.YELLOW);
                    icon = new WarningIcon(12, 12);
                }
                else if(mir.getType() == ValidationResultType.INFO)
                {
                    g.setColor(Color.BLUE);
                    icon = new InfoIcon(12, 12);
                }
                else if(mir.getType() == ValidationResultType.OK)
                {
                }
                if(icon != null)
                {
                    // Right-aligned with one pixel to spare: at width 100 a 12-pixel icon starts
                    // at x 87, y 0.
                    icon.paintIcon(c, g, c.getWidth() - icon.getIconWidth() - 1, 0);
                }
            }
        }
    }

    private ValidateableComponent<?> getValidateableComponent(Component c)
    {
        ValidateableComponent<?> vcom = null;
        // Walks from c up through its parents and stops at the first validateable one; returns
        // null if none is found.
        for(Component comp = c;vcom == null && comp != null;comp = comp.getParent())
        {
            if(comp instanceof ValidateableComponent)
                vcom = (ValidateableComponent<?>) comp;
        }
        return vcom;
    }
}
