/*
 * Holds a calendar day in the default time zone with its time fields cleared, so getDate gives
 * midnight. Construction from text and toString both use the dd.MM.yyyy pattern.
 */
package de.bramezo.util.rcp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A day (no time of day). toString gives "dd.MM.yyyy".
 */
public class Date
{
	private static final String PATTERN = "dd.MM.yyyy";

	private final Calendar calendar = Calendar.getInstance();

	/**
	 * Today.
	 */
	public Date()
	{
		this(new java.util.Date());
	}

	/**
	 * @param month 1 to 12
	 */
	public Date(int day, int month, int year)
	{
		calendar.clear();
		// Calendar months are 0-based, so month 3 becomes index 2. The calendar is lenient, so day
		// 31 of month 2 rolls into the following month.
		calendar.set(year, month - 1, day);
	}

	/**
	 * @param date "dd.MM.yyyy"
	 */
	public Date(String date)
	{
		this(parse(date));
	}

	private Date(java.util.Date date)
	{
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Clearing and then setting only year, month and day drops the hours, minutes, seconds and
		// milliseconds of the given instant.
		calendar.clear();
		calendar.set(year, month, day);
	}

	private static java.util.Date parse(String date)
	{
		try
		{
			// SimpleDateFormat is not thread-safe, so each call makes its own instance.
			return new SimpleDateFormat(PATTERN).parse(date);
		}
		catch (ParseException ex)
		{
			throw new IllegalArgumentException("Not a date (" + PATTERN + "): " + date, ex);
		}
	}

	public static Date createDate(java.util.Date date)
	{
		return new Date(date);
	}

	/**
	 * The day at 00:00.
	 */
	public java.util.Date getDate()
	{
		return calendar.getTime();
	}

	public int getYear()
	{
		return calendar.get(Calendar.YEAR);
	}

	@Override
	public String toString()
	{
		return new SimpleDateFormat(PATTERN).format(calendar.getTime());
	}
}
