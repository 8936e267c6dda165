/*
 * Editor that shows its pages as tabs of an ETabbedPane inside a titled panel, each page wrapped
 * in a scroll pane. getPages reads the pages back out of the tabs in tab order, and the lifecycle
 * calls (setData, dirty state, validation, beforeSave, afterSave, save, cancel, closed) are
 * forwarded through it to each page. Control+1 to Control+9 and Control+0 select tabs 0 to 9 while
 * focus is inside the editor.
 */
package de.bramezo.trizia.ui;

import de.bramezo.gui.TitledPanel;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

public abstract class TitledMultiPageEditor<T> extends WorkbenchEditor<T>
{
    private ETabbedPane tabPane;
    private TitledPanel titledPanel;

    public TitledMultiPageEditor()
    {
        // A 1x1 grid makes the single titled panel fill the whole editor.
        setLayout(new GridLayout(1, 1));
        titledPanel = new TitledPanel();
        tabPane = new ETabbedPane();

        add(titledPanel);
        titledPanel.setComponent(tabPane);
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these keys fire while any descendant has focus;
        // "control 0" is registered last and maps to index 9, the tenth tab.
        registerKeyboardAction(new PageActivator(0), KeyStroke.getKeyStroke("control 1"),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(new PageActivator(1), KeyStroke.getKeyStroke("control 2"),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(new PageActivator(2), KeyStroke.getKeyStroke("control 3"),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(new PageActivator(3), KeyStroke.getKeyStroke("control 4"),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(new PageActivator(4), KeyStroke.getKeyStroke("control 5"),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(new PageActivator(5), KeyStroke.getKeyStroke("control 6"),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(new PageActivator(6), KeyStroke.getKeyStroke("control 7"),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(new PageActivator(7), KeyStroke.getKeyStroke("control 8"),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(new PageActivator(8), KeyStroke.getKeyStroke("control 9"),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(new PageActivator(9), KeyStroke.getKeyStroke("control 0"),
                JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    class PageActivator implements ActionListener
    {
        /**
         * Zero-based tab index that this listener selects.
         */
        private int page;

        public PageActivator(int page)
        {
            this.page = page;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Keys for tabs that do not exist do nothing: with three tabs, Control+5 gives page 4,
            // and 3 > 4 is false.
            if (getTabPane().getTabCount() > page)
            {
                getTabPane().setSelectedTab(page);
            }
        }
    }

    public void setHelpTitle(String text)
    {
        titledPanel.setText(text);
    }

    public void setPageActive(EditorPage page)
    {
        // The page must be a JComponent, or the cast throws ClassCastException.
        getTabPane().setSelectedTab((JComponent) page);
    }

    protected void addPage(EditorPage<T> page)
    {
        // The scroll pane wrapping is what getPages undoes through the viewport, so pages must be
        // added here to be found there.
        tabPane.addTab(page.getTitle(), new JScrollPane((JComponent) page), false);
    }

    public void setPageEnabled(EditorPage<?> page, boolean enabled, String tooltip)
    {
        tabPane.setTabEnabled((JComponent) page, enabled, tooltip);
    }

    public List<EditorPage<T>> getPages()
    {
        List<EditorPage<T>> pages = new ArrayList<EditorPage<T>>();

        for (int i = 0; i < tabPane.getTabCount(); i++)
        {
            // Every tab component is cast to JScrollPane, so a tab added other than through
            // addPage makes this throw ClassCastException; the border is cleared on each call.
            JScrollPane spane = (JScrollPane) tabPane.getTabbedComponent(i);
            spane.setBorder(null);
            pages.add((EditorPage<T>) spane.getViewport().getView());
        }
        return pages;
    }

    @Override
    public boolean isDirty()
    {
        // ORs the editor's own flag with each page's; once true, short-circuiting skips the
        // remaining pages' isDirty calls.
        boolean dirty = super.isDirty();
        for (EditorPage<T> page : getPages())
        {
            dirty = dirty || page.isDirty();
        }
        return dirty;
    }

    @Override
    public void setDirty(boolean dirty)
    {
        super.setDirty(dirty);
        // Only clearing reaches the pages; setDirty(true) marks the editor alone, though isDirty
        // still reports dirty pages.
        if (!dirty)
        {
            for (EditorPage<T> page : getPages())
            {
                page.setDirty(false);
            }
        }
    }

    @Override
    public void setData(T data)
    {
        // The editor stores the data first, then every page receives the same object.
        super.setData(data);
        for (EditorPage<T> page : getPages())
        {
            page.setData(data);
        }
    }

    @Override
    protected void beforeSave() throws Exception
    {
        // Editor hook first, then pages in tab order; an exception from any page stops the rest
        // and propagates.
        super.beforeSave();
        for (EditorPage<T> page : getPages())
        {
            page.beforeSave();
        }
    }

    @Override
    public boolean isDataValid()
    {
        // ANDs the editor's validity with each page's; after the first invalid result,
        // short-circuiting skips the remaining pages.
        boolean valid = super.isDataValid();
        for (EditorPage<T> page : getPages())
        {
            valid = valid && page.isDataValid();
        }
        return valid;
    }

    @Override
    protected void afterSave() throws Exception
    {
        super.afterSave();
        for (EditorPage<T> page : getPages())
        {
            page.afterSave();
        }
    }

    @Override
    public void cancel()
    {
        // The editor cancels first, then each page in tab order.
        super.cancel();
        for (EditorPage<T> page : getPages())
        {
            page.cancel();
        }
    }

    @Override
    public void save()
    {
        try
        {
            // Pages save in tab order. The first page that throws stops the remaining pages from
            // saving and fails the editor's save, so mainSave leaves it dirty.
            for (EditorPage<T> page : getPages())
            {
                page.save();
            }
        }
        catch (Exception e)
        {
            // Checked exceptions from a page are rethrown unchecked with the original as the
            // cause.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void closed()
    {
        // Pages are closed before the editor's own closed hook, the reverse of the order used by
        // the other forwarded calls.
        for (EditorPage<T> page : getPages())
        {
            page.close();
        }
        super.closed();
    }

    protected ETabbedPane getTabPane()
    {
        return tabPane;
    }
}
