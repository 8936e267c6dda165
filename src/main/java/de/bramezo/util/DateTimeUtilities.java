package de.bramezo.util;

import java.util.Calendar;
import java.util.Date;

public class DateTimeUtilities
{
	/**
	 * The number of full years from earlier to today, e.g. the age on a given day.
	 */
	public static int getYearDifference(Date today, Date earlier)
	{
		Calendar now = Calendar.getInstance();
		now.setTime(today);
		Calendar then = Calendar.getInstance();
		then.setTime(earlier);
		int years = now.get(Calendar.YEAR) - then.get(Calendar.YEAR);
		int monthDiff = now.get(Calendar.MONTH) - then.get(Calendar.MONTH);
		if (monthDiff < 0 || (monthDiff == 0 && now.get(Calendar.DAY_OF_MONTH) < then.get(Calendar.DAY_OF_MONTH)))
		{
			years--;
		}
		return years;
	}
}
