/*
 * Lets the user choose a file and hands a UTF-8 reader over it to GeraeteImport, whose constructor
 * performs the import, then closes the reader. Cancelling the file dialog does nothing. An I/O
 * error while opening or closing the file is only logged.
 */
package de.bramezo.verein.ui.geraet;

import de.bramezo.log.Log;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

/**
 * Menu action for the import of devices from a ';'-separated UTF-8 text file.
 */
public class GeraeteImportAction extends AbstractAction
{
    private static final Log LOG = Log.getLogger(GeraeteImportAction.class);

    public GeraeteImportAction()
    {
        super(Localize.getString("GeraeteImportAction.title.text"));
    }

    @Override
    public void actionPerformed(ActionEvent arg0)
    {
        JFileChooser chooser = new JFileChooser();
        if(chooser.showOpenDialog(Workbench.getActiveWindow()) == JFileChooser.APPROVE_OPTION)
        {
            try
            {
                // The encoding is fixed to UTF-8 rather than the platform default, so the file
                // must be written in UTF-8 for its text to come through unchanged.
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(chooser.getSelectedFile()), "UTF-8"));
                // The constructor imports the file and reports an error itself.
                new GeraeteImport(in);
                in.close();
            }
            catch(IOException e)
            {
                LOG.error("", e);
            }
        }
    }

}
