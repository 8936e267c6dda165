/*
 * Context-menu action that calls reset on a component's validateable object.
 */
package de.bramezo.validation.ui.actions;

import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ui.ValidateableComponent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ResetAction extends AbstractAction
{
    private ValidateableComponent<?> vcomponent;

    /**
     * Keeps the component and reads its object only when performed, so a later
     * setValidateableObject is picked up.
     */
    public ResetAction(ValidateableComponent<?> vcomponent)
    {
        super("Zurücksetzen");
        this.vcomponent = vcomponent;
    }

    public void actionPerformed(ActionEvent e)
    {
        ValidateableObject<?> obj = vcomponent.getValidateableObject();
        // Does nothing when no object is set.
        if(obj != null)
            obj.reset();
    }
}
