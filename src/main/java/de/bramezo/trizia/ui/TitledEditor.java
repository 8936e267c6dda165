/*
 * Editor base that wraps its content in a titled panel with a changeable header; the constructor
 * builds the panel and installs a two-part PartitionedPanel as its body.
 */
package de.bramezo.trizia.ui;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.TitledPanel;

import javax.swing.JComponent;

public abstract class TitledEditor<T> extends WorkbenchEditor<T>
{
    private TitledPanel titledPanel;

    public TitledEditor()
    {
        createViews();
    }

    private void createViews()
    {
        titledPanel = new TitledPanel();
        add(titledPanel);
        createContent();
    }

    public void setHeader(String header)
    {
        titledPanel.setText(header);
    }

    /**
     * Runs from the base constructor, so a subclass override executes before that subclass's own
     * fields are initialized.
     */
    protected JComponent createContent()
    {
        PartitionedPanel panel = new PartitionedPanel(2);
        titledPanel.setComponent(panel);
        return panel;
    }
}
