/*
 * Base for editors that hold one data object of type T and track whether it has unsaved changes.
 * mainSave checks isDataValid, then runs beforeSave, save and afterSave in that order, and clears
 * the dirty flag only if none of them throws; an exception goes to handleSaveException instead.
 * The dirty flag is set by the shared key and action listeners attached to input components, and
 * each change is broadcast to the registered DirtyStateListeners.
 */
package de.bramezo.trizia.ui;

import de.bramezo.log.Log;
import de.bramezo.util.Localizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public abstract class WorkbenchEditor<T> extends WorkbenchView
{
	private static final Log LOG = Log.getLogger(WorkbenchEditor.class);	
	private T data;
	
	private boolean isDirty = false;
	private KeyListener dirtyKeyListener;
	private ActionListener dirtyActionListener;
	private List<DirtyStateListener> dirtyStateListeners = new ArrayList<DirtyStateListener>();
	
	public void setData(T data)
	{
		this.data = data;
	}
    
    protected abstract void save() throws Exception;
    
    public void mainSave()
    {
        // Invalid data skips the save without any message, because showInvalidDataDialog is not
        // called here.
        if(isDataValid())
        {
	        try
	        {
	        	beforeSave();
	        	save();
	        	afterSave();
	        	// Reached only after all three steps succeed, so a failed save leaves the editor
	        	// dirty.
	        	setDirty(false);
	        }
	        catch(Exception ex)
	        {
	            handleSaveException(ex);
	        }
        }
    }
    protected void handleSaveException(Exception ex)
    {
        // Logs with an empty message; subclasses can override this to show the error to the user.
        LOG.error("", ex);
    }
    /**
     * Short cut. instead of overwriting save(), beforeSave and afterSave could be overwritten
     * @throws Exception
     */
    protected void beforeSave() throws Exception
    {}
    /**
     * Short cut. instead of overwriting save(), beforeSave and afterSave could be overwritten
     * @throws Exception
     */
    protected void afterSave() throws Exception
    {}
    protected void cancel() 
    {}
    
    public T getData()
    {
    	return data;
    }
    public boolean isDataValid()
    {
    	return true;
    }
    
    public void showInvalidDataDialog()
    {
    	Localizer loc = Localizer.getInstance("/localization/de.bramezo.trizia.ui");
    	JOptionPane.showMessageDialog(WorkbenchEditor.this,
    			loc.getString("WorkbenchEditor.invalidData.message.text"),
    			loc.getString("WorkbenchEditor.invalidData.title.text"),
                JOptionPane.ERROR_MESSAGE);
    }
    public boolean isDirty()
    {
        return isDirty;
    }
    public void setDirty(boolean isDirty)
    {
    	// Listeners are notified on every call, even when the value is unchanged; for example,
    	// each typed key fires dirtyStateChanged again.
    	this.isDirty = isDirty;
    	for(int i=0; i<dirtyStateListeners.size(); i++)
    	{
    		dirtyStateListeners.get(i).dirtyStateChanged();
    	}
    }
    public KeyListener getDirtyKeyListener()
	{
		// Created lazily and then reused, so the same instance can be added to many components and
		// removed later.
		if(dirtyKeyListener == null)
		{
			dirtyKeyListener = new DirtyKeyListener();
		}
		return dirtyKeyListener;
	}
    public ActionListener getDirtyActionListener()
	{
		if(dirtyActionListener == null)
		{
			dirtyActionListener = new DirtyActionListener();
		}
		return dirtyActionListener;
	}
	class DirtyActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			setDirty(true);
		}
	}
	class DirtyKeyListener extends KeyAdapter
	{
		public void keyTyped(KeyEvent e)
		{
			setDirty(true);
		}
	}
	public void addDirtyStateListener(DirtyStateListener sl)
	{
		dirtyStateListeners.add(sl);
	}
	public void removeDirtyStateListener(DirtyStateListener sl)
	{
		dirtyStateListeners.remove(sl);
	}
}
