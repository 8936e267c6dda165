/*
 * Checks small helpers: version strings compared part by part as numbers, in-place removal of
 * items flagged deleted, Time arithmetic across midnight and past 24 hours, and an age counted in
 * whole years.
 */
package de.bramezo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

public class UtilRulesTest
{
	/**
	 * Carries only the deleted flag, which filterDeleted reads through isDeleted.
	 */
	public static class Item
	{
		private final boolean deleted;

		Item(boolean deleted)
		{
			this.deleted = deleted;
		}

		public boolean isDeleted()
		{
			return deleted;
		}
	}

	@Test
	public void compareVersionsOrdersNumerically()
	{
		// As numbers 9 is less than 10, though as text "9" sorts after "10".
		assertTrue(Utilities.compareVersions("1.9", "1.10") < 0);
		assertTrue(Utilities.compareVersions("2.0", "1.10") > 0);
		// A missing trailing part counts as zero, so 1.2 equals 1.2.0.
		assertEquals(0, Utilities.compareVersions("1.2", "1.2.0"));
	}

	@Test
	public void filterDeletedRemovesOnlyDeletedItems()
	{
		Item kept = new Item(false);
		List<Item> list = new ArrayList<Item>(Arrays.asList(new Item(true), kept, new Item(true)));
		Utilities.filterDeleted(list);
		assertEquals(Arrays.asList(kept), list);
	}

	@Test
	public void timeSpanPastMidnightAndDurationsOverADay()
	{
		// A duty from 22:00 to 01:30 lasts 3.5 hours.
		assertEquals(3.5, new Time(1.5).sub(new Time(22.0)).toDouble(), 1e-9);
		// With the flag set, 125.5 hours formats as 125 hours and 30 minutes instead of a clock
		// time.
		assertEquals("125:30", new Time(125.5, true).toString());
		// 8 + 5/60 is not exact in floating point, yet it still formats as 5 minutes.
		assertEquals("08:05", Time.createTime(8 + 5 / 60.0).toString());
	}

	@Test
	public void yearDifferenceCountsOnlyFullYears()
	{
		java.util.Date born = new GregorianCalendar(2000, Calendar.JUNE, 15).getTime();
		// One day before the birthday the 24th year is not yet full, so the result is 23.
		assertEquals(23, DateTimeUtilities.getYearDifference(new GregorianCalendar(2024, Calendar.JUNE, 14).getTime(), born));
		assertEquals(24, DateTimeUtilities.getYearDifference(new GregorianCalendar(2024, Calendar.JUNE, 15).getTime(), born));
	}
}
