/*
 * Finds every validateable component inside a component tree and applies or resets their
 * validation objects in bulk.
 */
package de.bramezo.validation.ui;

import de.bramezo.validation.ValidateableObject;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class ValidationUIUtilities
{
    public static final List<ValidateableComponent<? extends ValidateableObject<?>>> getValidateableComponents(Component parent)
    {
        List<ValidateableComponent<? extends ValidateableObject<?>>> coms = new ArrayList<ValidateableComponent<? extends ValidateableObject<?>>>();
        Stack<Component> stack = new Stack<Component>();
        // Depth-first walk with an explicit stack: the parent itself is checked too, children are
        // pushed in index order and so visited last-first, and a validateable container's own
        // children are still searched.
        stack.push(parent);
        while(!stack.isEmpty())
        {
            Component com = stack.pop();
            if(com instanceof Container)
            {
                Container c = (Container) com;
                for(int i = 0;i < c.getComponentCount();i++)
                {
                    stack.push(c.getComponent(i));
                }
            }
            if(com instanceof ValidateableComponent)
            {
                coms.add((ValidateableComponent<? extends ValidateableObject<?>>) com);
            }
        }
        // Order is that of the stack walk, not the on-screen layout.
        return coms;
    }

    public static final void apply(Component parent)
    {
        List<ValidateableComponent<? extends ValidateableObject<?>>> coms = getValidateableComponents(parent);
        for(ValidateableComponent<? extends ValidateableObject<?>> com : coms)
        {
            // Components without a validateable object are skipped; apply is called with true for
            // each object found.
            if(com.getValidateableObject() != null)
            {
                com.getValidateableObject().apply(true);
            }
        }
    }

    public static final void reset(Component parent)
    {
        List<ValidateableComponent<? extends ValidateableObject<?>>> coms = getValidateableComponents(parent);
        for(ValidateableComponent<? extends ValidateableObject<?>> com : coms)
        {
            // Same walk as apply, but calls reset on each object found.
            if(com.getValidateableObject() != null)
            {
                com.getValidateableObject().reset();
            }
        }
    }
}
