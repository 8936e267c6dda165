/*
 * Wraps a view's content in a titled panel: construction adds a TitledPanel, then calls
 * createContent, whose default fills it with a two-part PartitionedPanel.
 */
package de.bramezo.trizia.ui;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.TitledPanel;

import javax.swing.JComponent;

public abstract class TitledView extends WorkbenchView
{
	private TitledPanel titledPanel;
	public TitledView()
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
     * Runs from the superclass constructor, so an override executes before the subclass's own
     * field initializers have run.
     */
    protected JComponent createContent()
    {
    	PartitionedPanel partitionedPanel = new PartitionedPanel(2);
    	titledPanel.setComponent(partitionedPanel);
    	return partitionedPanel;
    }
}
