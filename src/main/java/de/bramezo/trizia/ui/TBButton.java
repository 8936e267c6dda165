/*
 * JButton that, besides what the action normally configures, shows or hides itself according to
 * isVisible when its action is a WorkbenchWindowAction. configurePropertiesFromAction applies this
 * when the action is set, and the wrapping listener applies it again after each property change of
 * the action.
 */
package de.bramezo.trizia.ui;

import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * Toolbar button that additionally follows the visibility of a WorkbenchWindowAction.
 */
class TBButton extends JButton
{
	@Override
	protected PropertyChangeListener createActionPropertyChangeListener(Action a)
	{
		PropertyChangeListener defaultListener = super.createActionPropertyChangeListener(a);
		return new TBPropertyChangeListener(defaultListener);
	}
	@Override
	protected void configurePropertiesFromAction(Action a)
	{
		super.configurePropertiesFromAction(a);
		if(a instanceof WorkbenchWindowAction)
		{
			WorkbenchWindowAction windowAction = (WorkbenchWindowAction)a;
			setVisible(windowAction.isVisible());
		}
	}
	class TBPropertyChangeListener implements PropertyChangeListener
	{
		PropertyChangeListener original;
		public TBPropertyChangeListener(PropertyChangeListener original)
		{
			this.original = original;
		}
		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			// The default listener runs first, so the usual properties are updated before
			// visibility is set.
			this.original.propertyChange(e);
			Action a = getAction();
			if(a instanceof WorkbenchWindowAction)
			{
				WorkbenchWindowAction windowAction = (WorkbenchWindowAction)a;
				setVisible(windowAction.isVisible());
			}
		}
	}
}
