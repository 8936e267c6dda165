/*
 * Swing action with a localized title; performing it constructs GeburtstagsListe, which asks for a
 * date and opens the resulting list.
 */
package de.bramezo.verein.ui.statistik;

import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class GeburtstagsListeAction extends AbstractAction
{

    public GeburtstagsListeAction()
    {
        super(Localize.getString("GeburtstagsListeAction.title.text"));
    }

    @Override
    public void actionPerformed(ActionEvent arg0)
    {
        new GeburtstagsListe();
    }

}
