/*
 * Shows a popup menu of context actions when a component is right-clicked. From the clicked
 * component it walks up to the nearest enclosing ValidateableComponent and adds each action that
 * component supplies.
 */
package de.bramezo.validation.ui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

class ContextMouseListener extends MouseAdapter
{
    @Override
    public void mouseClicked(MouseEvent evt)
    {
        super.mouseClicked(evt);
        if(SwingUtilities.isRightMouseButton(evt))
        {
            JPopupMenu menu = new JPopupMenu();
            Component comp = (Component) evt.getSource();
            // Climbs the parent chain so that a click on a child component still reaches the
            // validateable component that owns it.
            while(!(comp instanceof ValidateableComponent))
            {
                comp = comp.getParent();
            }
            ValidateableComponent vcomp = (ValidateableComponent) comp;
            List<Action> actions = vcomp.getContextMenuActions();
            // A null action list adds nothing, but the empty menu is still shown.
            for(int i = 0; actions != null && i < actions.size(); i++)
            {
                menu.add(actions.get(i));
            }
            // The menu opens 10 pixels below the component's top-left corner, not at the click
            // point.
            menu.show((Component) vcomp, 0, 10);
        }
    }
}
