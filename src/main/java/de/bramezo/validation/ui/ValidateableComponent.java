/*
 * Contract for a Swing component tied to a validateable object: it exposes the object, copies
 * values both ways and supplies context-menu actions.
 */
package de.bramezo.validation.ui;

import de.bramezo.validation.ValidateableObject;

import java.util.List;

import javax.swing.Action;

public interface ValidateableComponent<E extends ValidateableObject<?>>
{
    E getValidateableObject();
    void updateValidateableValue();
    void updateContent();
    void setValidateableObject(E validateableObject);
    List<Action> getContextMenuActions();
}
