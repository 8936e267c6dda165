package de.bramezo.verein.ui.statistik;

import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action for the member statistics.
 */
public class MitgliederStatistikAction extends AbstractAction
{

    public MitgliederStatistikAction()
    {
        super(Localize.getString("MitgliederStatistikAction.title.text"));
    }

    @Override
    public void actionPerformed(ActionEvent arg0)
    {
        // The constructor runs dialog, statistics and display itself.
        new MitgliederStatistik();
    }

}
