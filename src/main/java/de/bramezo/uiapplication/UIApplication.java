package de.bramezo.uiapplication;

import de.bramezo.application.Application;
import de.bramezo.authentication.Session;
import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.rcp.service.RCPSessionManager;
import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.progress.ProgressDialog;
import de.bramezo.log.Log;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.util.Localizer;
import de.bramezo.util.progress.ProgressUtilities;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The desktop application: the start shows its progress in a window, logs the user in and opens
 * the workbench window. The process ends when the last workbench window is closed.
 */
public class UIApplication extends Application
{
	private static final Log LOG = Log.getLogger(UIApplication.class);

	@Override
	public void run()
	{
		ProgressUtilities.addListener(ProgressDialog.getDefaultInstance());
		super.run();
		Workbench.getInstance().waitOnExit();
		try
		{
			exit();
		}
		finally
		{
			// server threads would keep the process alive
			System.exit(0);
		}
	}

	/**
	 * Creates the window before the login, so that its actions, which listen to the
	 * SessionManager, take the user's permissions when the session starts.
	 */
	@Override
	protected void init()
	{
		if(SessionManager.getInstance() == null)
		{
			new RCPSessionManager();
		}
		WorkbenchWindow window = new WorkbenchWindow();
		window.setTitle(getApplicationTitle());
		authenticate();
		window.setVisible(true);
		createViews(window);
	}

	/**
	 * Hook to open the views of a new window; the editor area is made when the first editor opens.
	 */
	protected void createViews(WorkbenchWindow window)
	{
	}

	/**
	 * Logs in the account the program runs under, without password, unless the application
	 * configuration says useNativeLogin=false or that fails; then asks for name and password until
	 * they are right. Cancel ends the program.
	 */
	protected void authenticate()
	{
		SessionManager sm = SessionManager.getInstance();
		Configuration appConfig = ConfigurationFactory.getInstance().getConfiguration("application");
		// the interactive session lasts as long as the program
		sm.setAllowNative(true);
		Session session = null;
		if(appConfig.getBoolean("useNativeLogin", true))
		{
			try
			{
				session = sm.authenticate(System.getProperty("user.name"), new char[0], true);
			}
			catch (Exception ex)
			{
				LOG.warn("Native login failed", ex);
			}
		}
		Localizer loc = Localizer.getInstance("/localization/de.bramezo.uiapplication");
		String message = loc.getString("login.text");
		JTextField username = new JTextField(System.getProperty("user.name"), 20);
		JPasswordField password = new JPasswordField(20);
		while(session == null)
		{
			PartitionedPanel panel = new PartitionedPanel(2);
			panel.add(new JLabel(message), 2, 2, 1);
			panel.add(new JLabel(loc.getString("username.text")));
			panel.add(username);
			panel.add(new JLabel(loc.getString("password.text")));
			panel.add(password);
			int ret = JOptionPane.showConfirmDialog(null, panel, getApplicationTitle(), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if(ret != JOptionPane.OK_OPTION)
			{
				System.exit(0);
			}
			try
			{
				session = sm.authenticate(username.getText(), password.getPassword(), false);
			}
			catch (Exception ex)
			{
				LOG.info("Login failed for " + username.getText(), ex);
				message = loc.getString("loginFailed.text");
			}
		}
		sm.setInteractiveSession(session);
		// the screens ask SessionManager for the user on the event thread
		final Session interactive = session;
		try
		{
			SwingUtilities.invokeAndWait(() -> sm.registerWithThreadContext(interactive));
		}
		catch (Exception ex)
		{
			LOG.error("", ex);
		}
	}
}
