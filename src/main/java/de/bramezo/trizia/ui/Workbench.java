/*
 * Tracks the registered workbench windows through one shared listener, which drops a window from
 * the list when it closes, wakes a thread blocked in waitOnExit, and records the most recently
 * activated window. Also creates objects reflectively from a configuration element's class
 * attribute.
 */
package de.bramezo.trizia.ui;

import de.bramezo.log.Log;
import de.bramezo.trizia.Element;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that keeps track of the open workbench windows and the currently active one.
 */
public class Workbench
{
    private static final Log LOG = Log.getLogger(Workbench.class.getName());
    private static Workbench instance = new Workbench();
    private List windows = new ArrayList();
    private WindowListener windowListener = new WindowListener();
    private WorkbenchWindow activeWindow = null;

    private Workbench()
    {
    }

    public static Workbench getInstance()
    {
        return instance;
    }

    /**
     * Registers a window with the Workbench.
     */
    void registerWindow(WorkbenchWindow window)
    {
        window.addWindowListener(windowListener);
        windows.add(window);
    }

    /**
     * Puts the calling thread to sleep until all registered windows are closed.
     */
    public synchronized void waitOnExit()
    {
        while (windows.size() > 0)
        {
            try
            {
                // wait releases the instance monitor; the loop rechecks the count because each
                // close sends one notify, which may arrive while windows remain.
                wait();
            }
            catch (InterruptedException ex)
            {
                // An interrupt is only logged and the thread goes back to waiting.
                LOG.log(2L, "", ex);
            }
        }
    }

    class WindowListener extends WindowAdapter
    {
        @Override
        public void windowClosed(WindowEvent windowevent)
        {
            windows.remove(windowevent.getWindow());
            // notify must hold the same monitor that waitOnExit waits on, otherwise it throws
            // IllegalMonitorStateException.
            synchronized (getInstance())
            {
                getInstance().notify();
            }
        }

        @Override
        public void windowActivated(WindowEvent e)
        {
            activeWindow = (WorkbenchWindow) e.getWindow();
        }
    }

    public static WorkbenchWindow getActiveWindow()
    {
        return getInstance().activeWindow;
    }

    public static final Object createObjectInstance(Element conf, String attribute)
    {
        String clazzname = conf.getAttribute("class");
        Object object = null;
        try
        {
            Class clazz = Class.forName(clazzname);
            // Needs an accessible no-argument constructor; any failure is logged and null is
            // returned.
            object = clazz.newInstance();
        }
        catch (Exception ex)
        {
            LOG.error("", ex);
        }
        return object;
    }
}
