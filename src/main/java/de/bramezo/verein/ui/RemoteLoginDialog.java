/*
 * Modal login dialog used by Application.connectToServer to collect username, password, server and
 * port. OK only hides the dialog, which returns control to the caller blocked in setVisible(true).
 * The caller then reads the fields through the getters and may show the same dialog again after a
 * failed login. Cancel ends the whole process.
 */
package de.bramezo.verein.ui;

import de.bramezo.gui.ENumericField;
import de.bramezo.gui.PartitionedPanel;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

class RemoteLoginDialog extends JDialog
{
	private JTextField username;
	private JPasswordField password;
	private JTextField server;
	private ENumericField port;

	public RemoteLoginDialog(int defaultPort)
	{
		// A modal dialog with no owner frame, so setVisible(true) blocks the calling thread until
		// it is hidden.
		super((Frame) null, true);
		setAlwaysOnTop(true);
		setTitle(Localize.getString("remoteLogin.title.text"));

		PartitionedPanel content = new PartitionedPanel();
		content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		getContentPane().add(content);
		
		JLabel label = new JLabel(Localize.getString("username.text"));
		content.add(label);
		username = new JTextField(15);
		content.add(username);

		label = new JLabel(Localize.getString("password.text"));
		content.add(label);
		password = new JPasswordField(15);
		content.add(password);

		label = new JLabel(Localize.getString("servername.text"));
		content.add(label);
		server = new JTextField(15);
		content.add(server);
		
		label = new JLabel(Localize.getString("port.text"));
		content.add(label);
		port = new ENumericField(5);
		// Pre-filled with the port passed in by the caller, which connectToServer reads from the
		// configuration with 2507 as default.
		port.setText(""+defaultPort);
		content.add(port);
		
		PartitionedPanel buttons = new PartitionedPanel();
		content.add(buttons, 2, 2, 1);
		JButton ok = new JButton(Localize.getString("OK.text"));
		buttons.add(ok);
		JButton cancel = new JButton(Localize.getString("CANCEL.text"));
		buttons.add(cancel);
		
		cancel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Exits the whole JVM with code 0, so no login attempt and no local user creation
				// follow.
				System.exit(0);
			}
		});
		ok.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		pack();
		setLocationRelativeTo(null);
	}

	public int getPort()
	{
		return (int) port.getValue();
	}

	public String getUsername()
	{
		return username.getText();
	}

	public char[] getPassword()
	{
		return password.getPassword();
	}

	public String getServer()
	{
		return server.getText();
	}
}
