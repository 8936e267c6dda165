/*
 * Base panel for workbench views: a one-cell grid layout, so a single child fills the panel, with
 * a small empty border, and the panel acts as its own focus cycle root. It carries a title, which
 * is reported to AttributeChangeListeners on each change, and a package-private id. Subclasses
 * override init, openHelp and closed as hooks.
 */
package de.bramezo.trizia.ui;

import de.bramezo.util.AttributeChangeEvent;
import de.bramezo.util.AttributeChangeListener;

import java.awt.AWTEvent;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class WorkbenchView extends JPanel
{
    private List<AttributeChangeListener> attributeListener = new ArrayList<AttributeChangeListener>();

    private String id;

    /**
     * Defaults to the runtime class's fully qualified name, so a subclass has a distinct title
     * without setting one.
     */
    private String title = getClass().getName();

    public WorkbenchView()
    {
        // Enables mouse events for this panel even when no mouse listeners are registered, so
        // processMouseEvent still receives them.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
        setLayout(new GridLayout(1, 1));
        setFocusCycleRoot(true);
    }

    public void setTitle(String title)
    {
        // A null title is only reported on stderr; it is still stored and fired.
        if(title == null)
        {
            System.err.println("Title should not be null");
        }
        String old = this.title;
        this.title = title;
        fireAttributeChanged(new AttributeChangeEvent(this, old, title, AttributeChangeEvent.Type.APPLY));
    }

    public String getTitle()
    {
        return title;
    }

    public void init(WorkbenchWindow window)
    {
    }

    public void addAttributeChangeListener(AttributeChangeListener l)
    {
        attributeListener.add(l);
    }

    public void removeAttributeChangeListener(AttributeChangeListener l)
    {
        attributeListener.remove(l);
    }

    protected void fireAttributeChanged(AttributeChangeEvent event)
    {
        for(int i = 0; i < attributeListener.size(); i++)
        {
            attributeListener.get(i).attributeChanged(event);
        }
    }

    String getId()
    {
        return id;
    }

    void setId(String id)
    {
        this.id = id;
    }

    /**
     * If View has enough information, should open appropriate help topic itself and return true.
     * Otherwise it should return false.
     */
    public boolean openHelp()
    {
    	return false;
    }
    public void closed()
    {
    	
    }
}
