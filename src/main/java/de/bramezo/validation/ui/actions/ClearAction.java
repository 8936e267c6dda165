/*
 * Context-menu action that clears a component's value by setting its validateable object's value
 * to null.
 */
package de.bramezo.validation.ui.actions;

import de.bramezo.validation.ui.ValidateableComponent;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ClearAction extends AbstractAction
{
    private ValidateableComponent<?> vcomponent;

    public ClearAction(ValidateableComponent<?> vcomponent)
    {
        super("Löschen");
        this.vcomponent = vcomponent;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Needs an object to be set, as there is no null check here.
        vcomponent.getValidateableObject().setValue(null);
    }
}
