/*
 * Swing action with a localized title; performing it constructs DienstStatistik, whose constructor
 * runs the whole dialog, query and report sequence.
 */
package de.bramezo.verein.ui.statistik;

import de.bramezo.trizia.ui.Workbench;
import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DienstStatistikAction extends AbstractAction
{

    public DienstStatistikAction()
    {
        super(Localize.getString("DienstStatistikAction.title.text"));
    }

    @Override
    public void actionPerformed(ActionEvent arg0)
    {
        Workbench.getActiveWindow();
        new DienstStatistik();
    }

}
