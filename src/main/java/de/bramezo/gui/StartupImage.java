package de.bramezo.gui;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The splash image, centred on the screen. Its caller keeps no handle to close it, so it closes
 * itself when the first frame opens.
 */
public class StartupImage extends JWindow
{
	/**
	 * @param flag has no effect; its caller passes false
	 */
	public StartupImage(URL image, boolean flag)
	{
		getContentPane().add(new JLabel(new ImageIcon(image)));
		pack();
		setLocationRelativeTo(null);
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener()
		{
			public void eventDispatched(AWTEvent event)
			{
				if(event.getID() == WindowEvent.WINDOW_OPENED && event.getSource() instanceof Frame)
				{
					Toolkit.getDefaultToolkit().removeAWTEventListener(this);
					SwingUtilities.invokeLater(() -> dispose());
				}
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
	}
}
