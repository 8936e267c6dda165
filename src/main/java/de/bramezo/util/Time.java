package de.bramezo.util;

import java.io.Serializable;

/**
 * A time of day or a duration, in hours (13:30 is 13.5). A time of day lies in [0, 24); a duration
 * may exceed 24 hours. toString gives "HH:mm".
 */
public class Time implements Serializable
{
	private static final long serialVersionUID = 1L;

	private double hours;

	private boolean duration;

	/**
	 * For the XMLSerializer, which makes an instance and then sets its fields.
	 */
	private Time()
	{
	}

	/**
	 * A time of day.
	 */
	public Time(double hours)
	{
		this(hours, false);
	}

	/**
	 * @param duration true for a duration, which may exceed 24 hours; false for a time of day,
	 *                 taken modulo 24 hours
	 */
	public Time(double hours, boolean duration)
	{
		this.duration = duration;
		this.hours = duration ? hours : ((hours % 24) + 24) % 24;
	}

	public static Time createTime(Double hours)
	{
		return new Time(hours);
	}

	public double toDouble()
	{
		return hours;
	}

	/**
	 * The hours of "HH:mm" (13 for 13:30).
	 */
	public int getHour()
	{
		return (int) (Math.round(hours * 60) / 60);
	}

	/**
	 * The minutes of "HH:mm" (30 for 13:30).
	 */
	public int getMin()
	{
		return (int) (Math.round(hours * 60) % 60);
	}

	/**
	 * This time minus other, as a duration. A negative result gets 24 hours added: a duty from
	 * 22:00 to 01:30 lasts 3.5 hours.
	 */
	public Time sub(Time other)
	{
		double diff = hours - other.hours;
		if (diff < 0)
		{
			diff += 24;
		}
		return new Time(diff, true);
	}

	@Override
	public String toString()
	{
		long minutes = Math.round(hours * 60);
		return String.format("%02d:%02d", minutes / 60, minutes % 60);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Time && ((Time) obj).hours == hours && ((Time) obj).duration == duration;
	}

	@Override
	public int hashCode()
	{
		return Double.hashCode(hours);
	}
}
