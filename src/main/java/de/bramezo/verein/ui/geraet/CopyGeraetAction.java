/*
 * Duplicates the device record shown in the active editor and opens the copy in a new editor. The
 * copy is made by serializing the Geraet to XML and rebuilding it, and the copy is given a new
 * identity. The action is enabled only while a GeraetEditor is the activated view. init must
 * register it as a view listener, or it never receives the events that switch it on and off.
 */
package de.bramezo.verein.ui.geraet;

import de.bramezo.log.Log;
import de.bramezo.trizia.ui.ViewEvent;
import de.bramezo.trizia.ui.ViewListener;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchEditor;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;
import de.bramezo.util.Localizer;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.xml.serializer.XMLSerializer;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CopyGeraetAction extends WorkbenchWindowAction implements ViewListener
{
	private static final Log LOG = Log.getLogger(CopyGeraetAction.class);
	public CopyGeraetAction()
	{
		super(Localizer.getInstance("/localization/de.bramezo.verein.ui")
				.getString("CopyGeraetAction.text", new String[0]));
		// Stays disabled until a GeraetEditor becomes the activated view.
		setEnabled(false);
		putValue(Action.SHORT_DESCRIPTION, Localizer.getInstance("/localization/de.bramezo.verein.ui")
				.getString("CopyGeraetAction.tooltip", new String[0]));
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The cast relies on the action being enabled only while a GeraetEditor is active.
		Geraet geraet = ((GeraetEditor)Workbench.getActiveWindow().getActiveView()).getData();
		XMLSerializer ser = new XMLSerializer(true);
		try
		{
			String xml = ser.serialize(geraet);
			// The XML round trip yields a separate object graph, so edits to the copy do not touch
			// the original.
			geraet = (Geraet) ser.rebuild(xml);
			// Gives the copy an identity of its own instead of the original's.
			geraet.newIdentity();
			WorkbenchEditor editor = Workbench.getActiveWindow().addEditor(GeraetEditor.ID, geraet);
			// Marked dirty so the copy, not yet stored, has to be saved or discarded.
			editor.setDirty(true);
		}
		catch (Exception e1)
		{
			// Any failure is only logged, and no editor opens.
			LOG.error("", e1);
		}
	}

	@Override
	public void init(WorkbenchWindow window)
	{
		window.addViewListener(this);
	}

	@Override
	public void viewActivated(ViewEvent evt)
	{
		// Any other view type disables the action.
		setEnabled(evt.getView() instanceof GeraetEditor);
	}

	@Override
	public void viewClosed(ViewEvent evt)
	{
		// Closing any view disables the action until another GeraetEditor is activated.
		setEnabled(false);

	}

	@Override
	public void editorSaved(ViewEvent evt)
	{
	}

}
