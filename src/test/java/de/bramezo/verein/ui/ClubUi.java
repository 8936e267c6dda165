package de.bramezo.verein.ui;

import static org.junit.Assert.fail;

import de.bramezo.application.Application;
import de.bramezo.authentication.AuthUtilities;
import de.bramezo.authentication.AuthenticationContext;
import de.bramezo.authentication.Permission;
import de.bramezo.authentication.Role;
import de.bramezo.authentication.Session;
import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.User;
import de.bramezo.authentication.rcp.service.RCPSessionManager;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.ShippedMapping;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.verein.Verein;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The club program on a new database in a folder: the first user as Application.createUserIfNeeded
 * makes him (his role holds all declared permissions, or only those given), the main window built
 * from the plugins of the class path, then the native log-in as UIApplication does it. Needs a
 * display (xvfb-run).
 */
public class ClubUi
{
	public final EntityManager em;

	public final WorkbenchWindow window;

	private final Object oldSessionManager;

	private final Object oldAuthUtilities;

	public ClubUi(File folder, String... permissions) throws Exception
	{
		File appConfig = new File("config/application.config");
		appConfig.getParentFile().mkdirs();
		Files.write(appConfig.toPath(), new byte[0]);
		ConfigurationFactory.setInstance(new ConfigurationFactory());
		ConfigurationFactory.getInstance().init(ClubUi.class.getResource("/config/base.config"));
		em = ShippedMapping.open(folder);
		Field field = Application.class.getDeclaredField("entityManager");
		field.setAccessible(true);
		field.set(null, em);
		oldSessionManager = swap(SessionManager.class, null);
		oldAuthUtilities = swap(AuthUtilities.class, null);
		SessionManager sm = new RCPSessionManager();

		em.startTransaction();
		AuthenticationContext context = new AuthenticationContext();
		User user = new User();
		user.getUsername().setValue(System.getProperty("user.name"));
		AuthUtilities.getInstance().initPermissions(context);
		Role role = new Role();
		role.getName().setValue("Administrator");
		user.addRole(role);
		user.setContext(context);
		role.setContext(context);
		em.store(context, Integer.MAX_VALUE);
		em.store(role, Integer.MAX_VALUE);
		em.store(user, Integer.MAX_VALUE);
		for (Permission perm : AuthUtilities.getInstance().getPermissions(context.getId()))
		{
			if (permissions.length == 0 || Arrays.asList(permissions).contains(perm.getType()))
			{
				role.addPermission(perm);
				ValidationUtilities.applyValidateableObjects(perm);
			}
		}
		em.store(role, Integer.MAX_VALUE);
		em.store(new Verein(context), Integer.MAX_VALUE);
		em.closeTransaction();

		window = onEdt(() ->
		{
			WorkbenchWindow w = new WorkbenchWindow();
			w.setVisible(true);
			return w;
		});
		for (int i = 0; i < 100 && Workbench.getActiveWindow() != window; i++)
		{
			Thread.sleep(50);
		}
		sm.setAllowNative(true);
		Session session = sm.authenticate(System.getProperty("user.name"), new char[0], true);
		sm.setInteractiveSession(session);
		onEdt(() ->
		{
			sm.registerWithThreadContext(session);
			return null;
		});
	}

	public void close() throws Exception
	{
		onEdt(() ->
		{
			for (Window w : Window.getWindows())
			{
				w.dispose();
			}
			return null;
		});
		swap(SessionManager.class, oldSessionManager);
		swap(AuthUtilities.class, oldAuthUtilities);
	}

	/**
	 * Drops the table, so that the next read or write of it fails as a broken database would.
	 */
	public void drop(String table) throws Exception
	{
		em.startTransaction();
		em.getConnection().createStatement().execute("DROP TABLE " + table);
		em.closeTransaction();
	}

	private static Object swap(Class<?> singleton, Object value) throws Exception
	{
		Field field = singleton.getDeclaredField("instance");
		field.setAccessible(true);
		Object old = field.get(null);
		field.set(null, value);
		return old;
	}

	public static <T> T onEdt(Callable<T> call) throws Exception
	{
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
		if (error[0] != null)
		{
			throw error[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/**
	 * Runs the step on the event thread without waiting, for steps that open a modal dialog.
	 */
	public static void later(Runnable run)
	{
		SwingUtilities.invokeLater(run);
	}

	/**
	 * The modal dialog that is showing now, the latest one if several are, waiting for one up to
	 * 5 s.
	 */
	public static Dialog dialog() throws Exception
	{
		return dialog(null);
	}

	/**
	 * The modal dialog that opens over the given one.
	 */
	public static Dialog dialog(Dialog over) throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			Dialog showing = null;
			for (Window w : Window.getWindows())
			{
				if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing())
				{
					showing = (Dialog) w;
				}
			}
			if (showing != null && showing != over)
			{
				return showing;
			}
			Thread.sleep(50);
		}
		fail("no dialog");
		return null;
	}

	/**
	 * Presses the button of that text in the dialog showing now; "OK" also finds the option pane's
	 * OK and Yes buttons.
	 */
	public static void press(String text) throws Exception
	{
		Dialog dlg = dialog();
		onEdt(() ->
		{
			List<String> texts = new ArrayList<String>(List.of(text));
			if ("OK".equals(text))
			{
				texts.add(javax.swing.UIManager.getString("OptionPane.okButtonText"));
				texts.add(javax.swing.UIManager.getString("OptionPane.yesButtonText"));
			}
			for (AbstractButton b : find(dlg, AbstractButton.class))
			{
				if (texts.contains(b.getText()))
				{
					b.doClick();
					return null;
				}
			}
			throw new AssertionError("no button " + text);
		});
		for (int i = 0; i < 100 && dlg.isShowing(); i++)
		{
			Thread.sleep(50);
		}
		// lets the step that opened the dialog go on
		onEdt(() -> null);
	}

	public static <T extends Component> List<T> find(Container parent, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component c : parent.getComponents())
		{
			if (type.isInstance(c))
			{
				found.add(type.cast(c));
			}
			if (c instanceof Container)
			{
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	/**
	 * The message of the option pane showing now.
	 */
	public static Object message() throws Exception
	{
		return find(dialog(), JOptionPane.class).get(0).getMessage();
	}
}
