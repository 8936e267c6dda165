package de.bramezo.gui;

import de.bramezo.util.Time;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A text field for a time of day, hh:mm. Without a time it shows the localized pattern
 * (TimeField.timePattern.text).
 */
public class TimeField extends JComponent
{
	private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})");

	private JTextField textField;

	/**
	 * Registers on the text field directly: subclasses override addKeyListener and setTime with
	 * members that are not set yet while this runs.
	 */
	public TimeField()
	{
		setLayout(new BorderLayout());
		textField = createTextField();
		textField.setColumns(5);
		textField.setText(Localize.getString("TimeField.timePattern.text"));
		add(textField, BorderLayout.CENTER);
		textField.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				checkTime();
			}
		});
	}

	protected JTextField createTextField()
	{
		return new JTextField();
	}

	public JTextField getTextField()
	{
		return textField;
	}

	public void setTime(Time time)
	{
		textField.setText(time == null ? Localize.getString("TimeField.timePattern.text") : time.toString());
	}

	/**
	 * The time typed, or null when the text is no time of day.
	 */
	public Time getTime()
	{
		Matcher m = TIME.matcher(textField.getText().trim());
		if(m.matches())
		{
			int h = Integer.parseInt(m.group(1));
			int min = Integer.parseInt(m.group(2));
			if(h < 24 && min < 60)
			{
				return new Time(h + min / 60.0);
			}
		}
		return null;
	}

	/**
	 * Called after each key typed in the field; subclasses mark a text that is no time.
	 */
	protected void checkTime()
	{
	}

	/**
	 * Enter in the text field.
	 */
	public void addActionListener(ActionListener l)
	{
		textField.addActionListener(l);
	}

	/**
	 * Mouse listeners also go to the text field, which covers most of the component.
	 */
	@Override
	public synchronized void addMouseListener(MouseListener l)
	{
		super.addMouseListener(l);
		textField.addMouseListener(l);
	}

	/**
	 * Key listeners go to the text field, where the keystrokes arrive.
	 */
	@Override
	public void addKeyListener(KeyListener l)
	{
		textField.addKeyListener(l);
	}

	@Override
	public void removeKeyListener(KeyListener l)
	{
		textField.removeKeyListener(l);
	}
}
