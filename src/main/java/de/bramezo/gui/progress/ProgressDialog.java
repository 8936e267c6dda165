package de.bramezo.gui.progress;

import de.bramezo.util.progress.ProgressListener;

import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A window with one progress bar per running task. It shows itself when a task starts, grows in
 * height with the tasks and hides when the last one is finished. It may be called from any thread.
 */
public class ProgressDialog extends JWindow implements ProgressListener
{
	private static ProgressDialog defaultInstance;

	private JPanel tasks;
	private Map<String, JProgressBar> bars = new HashMap<String, JProgressBar>();

	public static synchronized ProgressDialog getDefaultInstance()
	{
		if(defaultInstance == null)
		{
			defaultInstance = new ProgressDialog();
		}
		return defaultInstance;
	}

	private ProgressDialog()
	{
		tasks = new JPanel(new GridLayout(0, 1, 0, 2));
		tasks.setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow")));
		setContentPane(tasks);
	}

	private static String key(Object source, String id)
	{
		return System.identityHashCode(source) + "/" + id;
	}

	public void progressStarted(Object source, String id, int min, int max, String text)
	{
		SwingUtilities.invokeLater(() ->
		{
			JProgressBar bar = new JProgressBar(min, max);
			bar.setStringPainted(true);
			bar.setString(text);
			JProgressBar old = bars.put(key(source, id), bar);
			if(old != null)
			{
				tasks.remove(old);
			}
			tasks.add(bar);
			fit();
			setVisible(true);
		});
	}

	public void progressUpdate(Object source, String id, int value, String text)
	{
		SwingUtilities.invokeLater(() ->
		{
			JProgressBar bar = bars.get(key(source, id));
			if(bar != null)
			{
				bar.setValue(value);
				bar.setString(text);
			}
		});
	}

	public void progressFinished(Object source, String id)
	{
		SwingUtilities.invokeLater(() ->
		{
			JProgressBar bar = bars.remove(key(source, id));
			if(bar != null)
			{
				tasks.remove(bar);
			}
			if(bars.isEmpty())
			{
				setVisible(false);
			}
			else
			{
				fit();
			}
		});
	}

	/**
	 * Keeps the width a caller set and takes the height the bars need.
	 */
	private void fit()
	{
		setSize(Math.max(getWidth(), getPreferredSize().width), getPreferredSize().height);
		validate();
	}
}
