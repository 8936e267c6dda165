/*
 * Empty ViewListener callbacks, so subclasses override only the events they handle.
 */
package de.bramezo.trizia.ui;

public class ViewAdapter implements ViewListener
{
	@Override
	public void editorSaved(ViewEvent event)
	{
		
	}
	@Override
	public void viewActivated(ViewEvent event)
	{
		
	}
	@Override
	public void viewClosed(ViewEvent event)
	{
		
	}
}
