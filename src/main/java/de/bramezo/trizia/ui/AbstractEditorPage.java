/*
 * Base Swing panel for one page of a TitledMultiPageEditor, holding a title, a data object and a
 * dirty flag. Subclasses attach the listeners from getDirtyKeyListener or getDirtyActionListener
 * to their controls. A typed key or a fired action then calls setDirty(true), which also marks the
 * enclosing editor dirty. The save hooks do nothing and isDataValid accepts by default, so
 * subclasses override only what they need.
 */
package de.bramezo.trizia.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JPanel;

/**
 * AbstractEditorPage that notices, if user works with controls on it.
 */
public abstract class AbstractEditorPage<T> extends JPanel implements EditorPage<T>
{
	private String title;
	private boolean isDirty;
	
	private KeyListener dirtyKeyListener;
	
	private ActionListener dirtyActionListener;
	private T data;
	
	public void cancel()
	{
		
	}
	
	/**
	 * Walks up the parent chain until it meets a TitledMultiPageEditor, and returns null if the
	 * page is not inside one, for example before it has been added.
	 */
	public TitledMultiPageEditor<T> getEditor()
	{
		Component parent = getParent();
		while(parent != null && !(parent instanceof TitledMultiPageEditor))
		{
			parent = parent.getParent();
		}
		return (TitledMultiPageEditor<T>) parent;
	}
	
	public void close()
	{
		
	}
	public String getTitle()
	{
		return title;
	}
	
	public boolean isDirty()
	{
		return isDirty;
	}

	public void save() throws Exception
	{
		//Override if you have to store data in page itself
	}

	public void beforeSave()
	{
		//Override if needed
	}

	public void afterSave()
	{
		//Override if needed
	}

	public boolean isDataValid()
	{
		return true;
	}

	public void setData(T data)
	{
		this.data = data;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	/**
	 * Created lazily and then reused, so every control registered with it shares one listener
	 * instance.
	 */
	public KeyListener getDirtyKeyListener()
	{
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
        @Override
        public void actionPerformed(ActionEvent e)
        {
        	setDirty(true);
        }
    }

	class DirtyKeyListener extends KeyAdapter
    {
        @Override
        public void keyTyped(KeyEvent e)
        {
            setDirty(true);
        }
    }
	
	/**
	 * Only a true value is passed on to the editor; clearing the page's flag leaves the editor's
	 * flag unchanged.
	 */
	public void setDirty(boolean isDirty)
	{
		this.isDirty = isDirty;
		if(isDirty && getEditor() != null)
		{
			getEditor().setDirty(isDirty);
		}
	}

	public T getData()
	{
		return data;
	}
}
