/*
 * Builds date and time fields with ValidationComponentCreator, binds them to a VDate or VTime,
 * shows each in a frame, and drives it with key events dispatched to the text field and with
 * clicks in the calendar dialog. Swing work runs on the event dispatch thread through onEdt, while
 * the test thread polls in 50 ms steps, up to 100 times, for focus, the dialog and the picked
 * date. errorMarkPixels paints the field into an image and counts reddish pixels in its top right
 * corner to detect a validation error. tearDown disposes the frame that each test shows.
 */
package de.bramezo.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.bramezo.util.Time;
import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.objects.VTime;
import de.bramezo.validation.ui.VDateField;
import de.bramezo.validation.ui.VTimeField;
import de.bramezo.validation.ui.ValidationComponentCreator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Date and time entry as the editor pages build it (ValidationComponentCreator, bound objects),
 * with keystrokes sent to the text fields and the calendar picked by mouse. Needs a display
 * (xvfb-run).
 */
public class DateEntryTest
{
	/**
	 * show sets this on the event dispatch thread, and tearDown disposes it.
	 */
	private JFrame frame;

	@After
	public void tearDown() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> frame.dispose());
	}

	@Test
	public void dateTypedWrongAndPickedInTheCalendar() throws Exception
	{
		VDate vdate = new VDate();
		// The one-element array lets the lambda that runs on the event dispatch thread hand the
		// created field back to the test thread.
		VDateField[] field = new VDateField[1];
		onEdt(() ->
		{
			field[0] = new ValidationComponentCreator().createVDateField();
			field[0].setValidateableObject(vdate);
			show(field[0]);
		});
		JTextField tf = field[0].getTextField();
		focus(tf);

		// a letter typed after the date is left out
		type(tf, "24122023x");
		// While typing, the digits get dots between day, month and year, and the trailing x is
		// dropped, so no error mark is shown.
		assertEquals("24.12.2023", tf.getText());
		assertEquals(new GregorianCalendar(2023, Calendar.DECEMBER, 24).getTime(), vdate.getValue());
		assertEquals(0, errorMarkPixels(field[0]));

		// Delete clears the field, then a day that February lacks
		key(tf, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
		// The text 31.02.2023 stays in the field, but the bound value is null and the red mark is
		// shown.
		type(tf, "31022023");
		assertEquals("31.02.2023", tf.getText());
		assertNull(vdate.getValue());
		assertTrue(errorMarkPixels(field[0]) > 10);

		// the calendar opens at today's month; a double click on the 15th picks it
		Calendar today = Calendar.getInstance();
		// The click is queued with invokeLater, so the test thread goes on to poll for the dialog
		// instead of waiting for the click to finish.
		SwingUtilities.invokeLater(() -> calendarButton(field[0]).doClick());
		Dialog dialog = waitForDialog();
		onEdt(() ->
		{
			// Day buttons are looked up by an action command of year, zero-based month and day
			// joined by dots, so Calendar.MONTH is used without adding one; the text field shows
			// the month one-based.
			AbstractButton day = dayButton(dialog, today.get(Calendar.YEAR) + "." + today.get(Calendar.MONTH) + ".15");
			day.doClick();
			// After doClick, a mouse release with a click count of 2 is sent so the dialog gets a
			// double click on the day.
			day.dispatchEvent(new MouseEvent(day, MouseEvent.MOUSE_RELEASED, 0, 0, 3, 3, 2, false, MouseEvent.BUTTON1));
		});
		waitUntilClosed(dialog);
		// the field takes the date after the dialog has closed
		for(int i = 0; i < 100 && !tf.getText().startsWith("15."); i++)
		{
			Thread.sleep(50);
		}
		Calendar picked = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 15);
		assertEquals(String.format("15.%02d.%d", today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR)), tf.getText());
		Calendar value = Calendar.getInstance();
		value.setTime(vdate.getValue());
		// Only the day of the year is compared, so any time of day in the stored Date does not
		// matter.
		assertEquals(picked.get(Calendar.DAY_OF_YEAR), value.get(Calendar.DAY_OF_YEAR));
		assertEquals(0, errorMarkPixels(field[0]));
	}

	@Test
	public void timeTypedAndWrongTime() throws Exception
	{
		VTime vtime = new VTime();
		VTimeField[] field = new VTimeField[1];
		onEdt(() ->
		{
			field[0] = new ValidationComponentCreator().createVTimeField();
			field[0].setValidateableObject(vtime);
			show(field[0]);
		});
		JTextField tf = field[0].getTextField();
		// Before any input the field shows the hh:mm hint and no error mark.
		assertEquals("hh:mm", tf.getText());
		assertEquals(0, errorMarkPixels(field[0]));

		onEdt(() -> tf.selectAll());
		type(tf, "18:30");
		// 18:30 is expected as Time(18.5), with the half hour as 0.5.
		assertEquals(new Time(18.5), vtime.getValue());
		assertEquals(0, errorMarkPixels(field[0]));

		onEdt(() -> tf.selectAll());
		type(tf, "25:00");
		assertNull(vtime.getValue());
		assertTrue(errorMarkPixels(field[0]) > 10);
	}

	/**
	 * Runs inside onEdt and keeps the frame for tearDown.
	 */
	private void show(JComponent field)
	{
		frame = new JFrame();
		JPanel panel = new JPanel();
		panel.add(field);
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Clicking into the field gives it the focus, which puts the date field's caret on the first
	 * digit.
	 */
	private static void focus(JTextField tf) throws Exception
	{
		// The loop waits up to 5 s for the focus. The empty onEdt then lets events already queued
		// be handled before the assertion.
		onEdt(() -> tf.requestFocusInWindow());
		for(int i = 0; i < 100 && !tf.isFocusOwner(); i++)
		{
			Thread.sleep(50);
		}
		onEdt(() ->
		{
		});
		assertTrue(tf.isFocusOwner());
	}

	private static void onEdt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Each character is sent through key with its extended key code, as a press, a typed event and
	 * a release.
	 */
	private static void type(JTextField tf, String text) throws Exception
	{
		for(char ch : text.toCharArray())
		{
			key(tf, KeyEvent.getExtendedKeyCodeForChar(ch), ch);
		}
	}

	/**
	 * Pressed, typed (for a character) and released, as the keyboard sends them.
	 */
	private static void key(JTextField tf, int keyCode, char ch) throws Exception
	{
		// All three events share one timestamp and are dispatched directly to the field.
		onEdt(() ->
		{
			long when = System.currentTimeMillis();
			tf.dispatchEvent(new KeyEvent(tf, KeyEvent.KEY_PRESSED, when, 0, keyCode, ch));
			// A key without a character, such as Delete sent with CHAR_UNDEFINED, gets no
			// KEY_TYPED event.
			if(ch != KeyEvent.CHAR_UNDEFINED)
			{
				tf.dispatchEvent(new KeyEvent(tf, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, ch));
			}
			tf.dispatchEvent(new KeyEvent(tf, KeyEvent.KEY_RELEASED, when, 0, keyCode, ch));
		});
	}

	/**
	 * The pixels of the 12px mark in the field's top right corner that are painted red.
	 */
	private static int errorMarkPixels(JComponent field) throws Exception
	{
		int[] count = new int[1];
		onEdt(() ->
		{
			BufferedImage img = new BufferedImage(field.getWidth(), field.getHeight(), BufferedImage.TYPE_INT_RGB);
			field.paint(img.getGraphics());
			// The scan covers the last 13 columns and at most 12 rows. A pixel counts only when
			// red is above 200 and green and blue are below 190, so white and grey are not
			// counted.
			for(int x = field.getWidth() - 13; x < field.getWidth(); x++)
			{
				for(int y = 0; y < Math.min(12, field.getHeight()); y++)
				{
					int rgb = img.getRGB(x, y);
					int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
					if(r > 200 && g < 190 && b < 190)
					{
						count[0]++;
					}
				}
			}
		});
		return count[0];
	}

	/**
	 * Returns the first JButton among the direct children, which the test takes as the calendar
	 * button, or null if there is none.
	 */
	private static JButton calendarButton(Container c)
	{
		for(Component child : c.getComponents())
		{
			if(child instanceof JButton)
			{
				return (JButton) child;
			}
		}
		return null;
	}

	/**
	 * Searches the whole component tree depth first for a toggle button with the given action
	 * command, and returns null if none matches.
	 */
	private static AbstractButton dayButton(Container c, String command)
	{
		for(Component child : c.getComponents())
		{
			if(child instanceof JToggleButton && command.equals(((JToggleButton) child).getActionCommand()))
			{
				return (AbstractButton) child;
			}
			if(child instanceof Container)
			{
				AbstractButton found = dayButton((Container) child, command);
				if(found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private static Dialog waitForDialog() throws InterruptedException
	{
		// Returns the first showing Dialog among all windows, polling up to 100 times at 50 ms
		// before it fails.
		for(int i = 0; i < 100; i++)
		{
			for(Window w : Window.getWindows())
			{
				if(w instanceof Dialog && w.isShowing())
				{
					return (Dialog) w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the calendar did not open");
	}

	private static void waitUntilClosed(Dialog dialog) throws Exception
	{
		// Waits up to 5 s for the dialog to close, then asserts that it is no longer showing.
		for(int i = 0; i < 100 && dialog.isShowing(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(!dialog.isShowing());
	}
}
