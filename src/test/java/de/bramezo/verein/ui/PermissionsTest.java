package de.bramezo.verein.ui;

import static de.bramezo.verein.ui.ClubUi.find;
import static de.bramezo.verein.ui.ClubUi.onEdt;
import static org.junit.Assert.*;

import de.bramezo.trizia.ui.WorkbenchView;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.ui.geraet.GeraetEditor;
import de.bramezo.verein.ui.mitglied.MitgliedEditor;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What a user who may only read members and devices can do in the club's screens.
 */
public class PermissionsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ClubUi ui;

	@After
	public void tearDown() throws Exception
	{
		ui.close();
	}

	private boolean enabled(String action) throws Exception
	{
		return onEdt(() -> ui.window.getAction(action).isEnabled());
	}

	private boolean editable(String editorId, Object data) throws Exception
	{
		return onEdt(() ->
		{
			WorkbenchView editor = ui.window.addEditor(editorId, data);
			return find(editor, VTextField.class).get(0).isEnabled();
		});
	}

	/**
	 * Job "Permissions": the actions that need a permission the user lacks are disabled, and the
	 * editors he may open are read-only.
	 */
	@Test
	public void actionsWithoutPermissionAreDisabledAndEditorsReadOnly() throws Exception
	{
		ui = new ClubUi(folder.getRoot(), "readMitgliedPermission", "readGeraetPermission");
		assertTrue(enabled("searchMitglied"));
		assertTrue(enabled("searchGeraet"));
		assertTrue(enabled("searchInventur"));
		assertFalse(enabled("searchDienst"));
		assertFalse(enabled("newMitglied"));
		assertFalse(enabled("newDienst"));
		assertFalse(enabled("newGeraet"));
		assertFalse(enabled("newInventur"));
		assertFalse(editable(MitgliedEditor.ID, new Mitglied()));
		assertFalse(editable(GeraetEditor.ID, new Geraet()));
	}
}
