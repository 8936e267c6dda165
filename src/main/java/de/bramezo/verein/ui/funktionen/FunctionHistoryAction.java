/*
 * Swing action with a localized title that opens the function history dialog, centred on the
 * active workbench window. The dialog is modal to the application, so setVisible blocks until it
 * is closed.
 */
package de.bramezo.verein.ui.funktionen;

import de.bramezo.log.Log;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class FunctionHistoryAction extends AbstractAction
{
    private static final Log LOG = Log.getLogger(FunctionHistoryAction.class);
    public FunctionHistoryAction()
    {
        super(Localize.getString("FunctionHistoryAction.title.text"));
    }

    @Override
    public void actionPerformed(ActionEvent arg0)
    {
        WorkbenchWindow window = Workbench.getActiveWindow();
        FunktionsHistorienDialog dlg = new FunktionsHistorienDialog();
        dlg.pack();
        dlg.setLocationRelativeTo(window);
        dlg.setVisible(true);        
    }
}
