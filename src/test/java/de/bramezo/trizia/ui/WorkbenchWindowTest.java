/*
 * Drives the workbench through Swing. onEdt runs a callable on the event thread and rethrows its
 * exception. later queues an action so that a modal dialog can open without blocking the test, and
 * waitForDialog polls until that dialog shows. setUp empties the stored configuration and calls
 * start, which puts in a new ConfigurationFactory so a later start reads what the previous window
 * stored. tearDown disposes every opened window, closes the club UI and puts back the original
 * factory. The tests find components by type and buttons by text.
 */
package de.bramezo.trizia.ui;

import static org.junit.Assert.*;

import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.trizia.ui.configuration.ConfigurationDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The workbench window built from the plugins of the class path (de.bramezo.trizia.ui and the test
 * plugin "workbench" with TestEditor), its settings dialog and its save, print and quit actions.
 * Needs a display (xvfb-run).
 */
public class WorkbenchWindowTest
{
	/**
	 * Passed to addEditor together with the data; a second call with the same data returns the
	 * editor that is already open.
	 */
	private static final String EDITOR = TestEditor.class.getName();

	/**
	 * The factory in place before the test; start replaces the shared instance, so tearDown
	 * restores this one.
	 */
	private ConfigurationFactory factory;

	/**
	 * Every window opened through openWindow, so tearDown can dispose each of them.
	 */
	private List<WorkbenchWindow> windows = new ArrayList<WorkbenchWindow>();

	/**
	 * The editor of the test plugin: prints while its data is not "plain".
	 */
	public static class TestEditor extends WorkbenchEditor<String> implements PrintableView
	{
		/**
		 * Counters read by the assertions after the save and print actions run.
		 */
		int saved;
		int printed;

		@Override
		protected void save()
		{
			saved++;
		}

		/**
		 * False for the data "plain", so the print action is disabled while that editor is active.
		 */
		public boolean isPrintable()
		{
			return !"plain".equals(getData());
		}

		public void print()
		{
			printed++;
		}

		@Override
		public boolean isDataValid()
		{
			// Data "invalid" makes quitting keep the window open and leaves the editor unsaved.
			return !"invalid".equals(getData());
		}
	}

	/**
	 * The test plugin's action without a menu path.
	 */
	public static class ToolbarAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent e)
		{
		}
	}

	static class Page extends AbstractEditorPage<String>
	{
		/**
		 * When true, save throws, to test a page that fails to save.
		 */
		private final boolean fails;

		Page(String title, boolean fails)
		{
			setTitle(title);
			this.fails = fails;
		}

		@Override
		public void save() throws Exception
		{
			if(fails)
			{
				throw new Exception("disk full");
			}
		}
	}

	static class PagedEditor extends TitledMultiPageEditor<String>
	{
		PagedEditor(Page... pages)
		{
			for(Page page : pages)
			{
				addPage(page);
			}
		}
	}

	private de.bramezo.verein.ui.ClubUi club;

	@Before
	public void setUp() throws Exception
	{
		factory = ConfigurationFactory.getInstance();
		// the club's actions and settings pages on the class path need its database and log-in
		club = new de.bramezo.verein.ui.ClubUi(Files.createTempDirectory("workbench").toFile());
		File appConfig = new File("config/application.config");
		appConfig.getParentFile().mkdirs();
		// Empties the stored options, so no earlier run's settings or bounds are read.
		Files.write(appConfig.toPath(), new byte[0]);
		start();
	}

	@After
	public void tearDown() throws Exception
	{
		for(WorkbenchWindow w : windows)
		{
			onEdt(() -> { w.dispose(); return null; });
		}
		club.close();
		ConfigurationFactory.setInstance(factory);
	}

	/**
	 * Reads the configurations anew, as a new start does; base.config stores them in
	 * config/application.config.
	 */
	private void start() throws Exception
	{
		// A new factory, so the configurations are read again from the files rather than reused
		// from the previous instance.
		ConfigurationFactory.setInstance(new ConfigurationFactory());
		ConfigurationFactory.getInstance().init(getClass().getResource("/config/base.config"));
	}

	private WorkbenchWindow openWindow() throws Exception
	{
		WorkbenchWindow window = onEdt(() ->
		{
			WorkbenchWindow w = new WorkbenchWindow();
			w.setVisible(true);
			return w;
		});
		windows.add(window);
		// Window activation arrives asynchronously, so this polls up to 100 × 50 ms = 5 s before
		// the check.
		for(int i = 0; i < 100 && Workbench.getActiveWindow() != window; i++)
		{
			Thread.sleep(50);
		}
		assertSame(window, Workbench.getActiveWindow());
		return window;
	}

	@Test
	public void settingsDialogSavesTheOptionsAndTheNextWindowOpensWhereTheLastClosed() throws Exception
	{
		WorkbenchWindow window = openWindow();
		onEdt(() -> { window.setBounds(40, 30, 500, 400); return null; });
		// Exiting stores the bounds before start reads the configurations again.
		onEdt(() -> { window.exit(); return null; });

		start();
		WorkbenchWindow second = openWindow();
		// The new window opens with the bounds the first one had when it exited.
		assertEquals(new Rectangle(40, 30, 500, 400), second.getBounds());

		// settings: keep remembering the size, no longer the position
		later(() -> second.getAction("configuration").actionPerformed(null));
		ConfigurationDialog dlg = (ConfigurationDialog) waitForDialog();
		JTree tree = find(dlg, JTree.class).get(0);
		select(tree, "Allgemein");
		List<JCheckBox> boxes = find(dlg, JCheckBox.class);
		assertTrue(boxes.get(0).isSelected());
		// The checks after the next start show that the first box stands for saveSize and the
		// second for saveLocation.
		assertTrue(boxes.get(1).isSelected());
		onEdt(() ->
		{
			boxes.get(1).doClick();
			button(dlg, "OK").doClick();
			return null;
		});
		assertFalse(dlg.isShowing());
		onEdt(() ->
		{
			second.setBounds(100, 60, 450, 350);
			second.exit();
			return null;
		});

		start();
		Configuration options = ConfigurationFactory.getInstance().getConfiguration("de.bramezo.trizia.ui");
		assertTrue(options.getBoolean("WorkbenchWindow.saveSize", false));
		assertFalse(options.getBoolean("WorkbenchWindow.saveLocation", true));
		// Location 40,30 comes from the first exit, because the position is no longer saved; size
		// 450×350 comes from the second exit.
		assertEquals(new Rectangle(40, 30, 450, 350), openWindow().getBounds());
	}

	@Test
	public void saveAndPrintFollowTheActiveEditorAndQuitAsksToSaveAChangedOne() throws Exception
	{
		WorkbenchWindow window = openWindow();
		Action save = window.getAction("save");
		Action print = window.getAction("print");
		// No editor is open yet, so neither action can run.
		assertFalse(save.isEnabled());
		assertFalse(print.isEnabled());

		TestEditor plain = onEdt(() -> (TestEditor) window.addEditor(EDITOR, "plain"));
		// plain is active but neither changed nor printable.
		assertFalse(save.isEnabled());
		assertFalse(print.isEnabled());
		TestEditor letter = onEdt(() -> (TestEditor) window.addEditor(EDITOR, "letter"));
		// letter is now active and its data is not "plain".
		assertTrue(print.isEnabled());
		onEdt(() -> { letter.setDirty(true); return null; });
		assertTrue(save.isEnabled());
		onEdt(() ->
		{
			save.actionPerformed(null);
			print.actionPerformed(null);
			return null;
		});
		assertEquals(1, letter.saved);
		assertEquals(1, letter.printed);
		// Saving clears letter's changed state, which disables save.
		assertFalse(save.isEnabled());

		// the open editor of the same data is reused and activated again
		assertSame(plain, onEdt(() -> window.addEditor(EDITOR, "plain")));
		// plain is active again, so both actions follow its state even though letter is marked
		// changed.
		assertFalse(print.isEnabled());
		onEdt(() -> { letter.setDirty(true); return null; });
		assertFalse(save.isEnabled());

		// quit: the changed editor is saved when the user says yes
		List<String> events = new ArrayList<String>();
		window.addWorkbenchWindowListener(new WorkbenchWindowListener()
		{
			public void windowClosing(WindowEvent evt)
			{
				events.add("closing");
			}

			public void windowClosed(WindowEvent evt)
			{
				events.add("closed");
			}
		});
		later(() -> window.getAction("quit").actionPerformed(null));
		Dialog question = waitForDialog();
		onEdt(() -> { button(question, UIManager.getString("OptionPane.yesButtonText")).doClick(); return null; });
		// An empty call on the event thread, so the events queued by the click are processed
		// before the checks.
		onEdt(() -> null);
		assertEquals(2, letter.saved);
		// Only the changed editor is saved on quit.
		assertEquals(0, plain.saved);
		assertFalse(window.isDisplayable());
		assertEquals(List.of("closing", "closed"), events);
	}

	@Test
	public void anActionWithoutMenuPathIsOnTheToolbar() throws Exception
	{
		WorkbenchWindow window = openWindow();
		Action action = window.getAction("toolbarOnly");
		// Searches every button below the content pane for one holding this very action instance.
		assertTrue(find(window.getContentPane(), AbstractButton.class).stream().anyMatch(b -> b.getAction() == action));
	}

	@Test
	public void quitKeepsTheWindowWhileAChangedEditorHoldsInvalidData() throws Exception
	{
		WorkbenchWindow window = openWindow();
		TestEditor editor = onEdt(() -> (TestEditor) window.addEditor(EDITOR, "invalid"));
		onEdt(() -> { editor.setDirty(true); return null; });
		later(() -> window.getAction("quit").actionPerformed(null));
		Dialog question = waitForDialog();
		onEdt(() -> { button(question, UIManager.getString("OptionPane.yesButtonText")).doClick(); return null; });
		Dialog invalid = de.bramezo.verein.ui.ClubUi.dialog(question);
		onEdt(() -> { button(invalid, UIManager.getString("OptionPane.okButtonText")).doClick(); return null; });
		onEdt(() -> null);
		// After the invalid-data message is confirmed, the window stays, nothing is saved and the
		// editor is still marked changed.
		assertTrue(window.isDisplayable());
		assertEquals(0, editor.saved);
		assertTrue(editor.isDirty());
	}

	@Test
	public void settingsDialogShowsNoPageForAPathSegment() throws Exception
	{
		WorkbenchWindow window = openWindow();
		later(() -> window.getAction("configuration").actionPerformed(null));
		ConfigurationDialog dlg = (ConfigurationDialog) waitForDialog();
		JTree tree = find(dlg, JTree.class).get(0);
		// Selects a row that is only a segment of a page path; OK must still close the dialog.
		select(tree, "Ablage");
		onEdt(() -> { button(dlg, "OK").doClick(); return null; });
		assertFalse(dlg.isShowing());
	}

	@Test
	public void closingTheTabBeforeTheSelectedOneKeepsTheSelection() throws Exception
	{
		JLabel third = new JLabel("3");
		onEdt(() ->
		{
			ETabbedPane pane = new ETabbedPane();
			pane.addTab("1", new JLabel("1"), true);
			pane.addTab("2", new JLabel("2"), true);
			pane.addTab("3", third, true);
			pane.setSelectedTab(third);
			// Component 1 of the second tab's header is its close control; its mouse listeners are
			// called directly instead of by a real click.
			Component close = ((Container) pane.getTabComponent(1)).getComponent(1);
			for(MouseListener l : close.getMouseListeners())
			{
				l.mouseClicked(new MouseEvent(close, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			}
			return null;
		});
		// Removing tab 2 shifts the indexes, yet the third tab's content must stay the one shown.
		assertTrue(third.isVisible());
	}

	@Test
	public void aClosableTabHasACloseIcon() throws Exception
	{
		ETabbedPane pane = onEdt(() -> new ETabbedPane());
		onEdt(() -> { pane.addTab("1", new JLabel("1"), true); return null; });
		assertNotNull(((JLabel) ((Container) pane.getTabComponent(0)).getComponent(1)).getIcon());
	}

	@Test
	public void setPageActiveShowsThePage() throws Exception
	{
		Page second = new Page("b", false);
		onEdt(() -> { new PagedEditor(new Page("a", false), second).setPageActive(second); return null; });
		// The page sits two containers deep; that container being visible means the page is shown.
		assertTrue(second.getParent().getParent().isVisible());
	}

	@Test
	public void aPageThatFailsToSaveLeavesTheEditorChanged() throws Exception
	{
		PagedEditor editor = onEdt(() -> new PagedEditor(new Page("a", false), new Page("b", true)));
		onEdt(() ->
		{
			editor.setDirty(true);
			// Page b throws "disk full" during the save, so the editor must stay changed.
			editor.mainSave();
			return null;
		});
		assertTrue(editor.isDirty());
	}

	private static <T> T onEdt(Callable<T> call) throws Exception
	{
		// Arrays because the lambda may only capture effectively final locals; they carry the
		// result and any exception from the event thread back to the caller.
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				result[0] = call.call();
			}
			catch (Exception ex)
			{
				error[0] = ex;
			}
		});
		if(error[0] != null)
		{
			// Rethrown on the test thread, so the failure surfaces in the test.
			throw error[0];
		}
		return (T) result[0];
	}

	private static void later(Runnable run)
	{
		SwingUtilities.invokeLater(run);
	}

	private static Dialog waitForDialog() throws Exception
	{
		// Polls up to 100 × 50 ms = 5 s for a modal dialog that is showing.
		for(int i = 0; i < 100; i++)
		{
			for(Window w : Window.getWindows())
			{
				if(w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing())
				{
					return (Dialog) w;
				}
			}
			Thread.sleep(50);
		}
		fail("no dialog");
		// Never reached, because fail throws; the return only satisfies the compiler.
		return null;
	}

	private static <T extends Component> List<T> find(Container parent, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for(Component c : parent.getComponents())
		{
			// Only showing components count, but the search still descends into every container.
			if(type.isInstance(c) && c.isShowing())
			{
				found.add(type.cast(c));
			}
			if(c instanceof Container)
			{
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	private static AbstractButton button(Container parent, String text)
	{
		for(AbstractButton b : find(parent, AbstractButton.class))
		{
			// Returns the first match in depth-first order.
			if(text.equals(b.getText()))
			{
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Selects the row of the settings tree that shows the name.
	 */
	private static void select(JTree tree, String name) throws Exception
	{
		onEdt(() ->
		{
			for(int row = 0; row < tree.getRowCount(); row++)
			{
				// Compares the text of each visible row's last node; setSelectionRow replaces the
				// selection, so the last matching row ends up selected.
				if(name.equals(tree.getPathForRow(row).getLastPathComponent().toString()))
				{
					tree.setSelectionRow(row);
				}
			}
			return null;
		});
	}
}
