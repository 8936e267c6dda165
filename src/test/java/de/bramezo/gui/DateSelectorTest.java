package de.bramezo.gui;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * The week numbers of the calendar: each row from Sunday to Saturday shows the week of its Monday,
 * by the German rule (ISO 8601).
 */
public class DateSelectorTest
{
	private static List<String> weeks(int year, int month)
	{
		Container days = (Container) new DateSelector(new GregorianCalendar(year, month, 15).getTime()).getComponent(0);
		List<String> weeks = new ArrayList<String>();
		for(int i = 8; i < days.getComponentCount(); i += 8)
			weeks.add(((JLabel) days.getComponent(i)).getText());
		return weeks;
	}

	@Test
	public void rowsShowTheWeekOfTheirMonday()
	{
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try
		{
			assertEquals("[52, 1, 2, 3, 4, 5]", weeks(2000, 0).toString());
			assertEquals("[49, 50, 51, 52, 53, 1]", weeks(2026, 11).toString());
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	public void theMonthStepsFromTheEndOfJanuaryToFebruary()
	{
		DateSelector selector = new DateSelector(new GregorianCalendar(2024, 0, 31).getTime());
		// the right half of the month button steps forward
		Component month = ((Container) selector.getComponent(1)).getComponent(0);
		month.setSize(100, 20);
		month.dispatchEvent(new MouseEvent(month, MouseEvent.MOUSE_RELEASED, 0, 0, 90, 10, 1, false, MouseEvent.BUTTON1));
		assertEquals(new GregorianCalendar(2024, 1, 29).getTime(), selector.getDate());
	}
}
