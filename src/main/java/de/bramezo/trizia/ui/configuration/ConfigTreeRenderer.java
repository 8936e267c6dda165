/*
 * Draws each configuration tree node with the default text, selection and focus styling, but with
 * one fixed settings icon.
 */
package de.bramezo.trizia.ui.configuration;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class ConfigTreeRenderer extends DefaultTreeCellRenderer
{
    private Icon icon;

    public ConfigTreeRenderer()
    {
        // Loaded once and reused for every row this renderer paints.
        icon = new ImageIcon(getClass().getResource("/icons/settings_small.png"));
    }
    
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Must follow the super call, which sets a leaf, open or closed icon, so every node ends
        // up with the same icon.
        setIcon(icon);
        return this;
    }

}
