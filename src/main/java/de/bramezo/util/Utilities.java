package de.bramezo.util;

import de.bramezo.log.Log;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class Utilities
{
	private static final Log LOG = Log.getLogger(Utilities.class);

	/**
	 * Compares dotted versions part by part, numerically where both parts are numbers ("1.10" is
	 * newer than "1.9"); a missing part counts as 0.
	 *
	 * @return less than 0 if a is older than b, 0 if equal, more than 0 if a is newer
	 */
	public static int compareVersions(String a, String b)
	{
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			String sa = i < pa.length ? pa[i] : "0";
			String sb = i < pb.length ? pb[i] : "0";
			int result;
			try
			{
				result = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
			}
			catch (NumberFormatException ex)
			{
				result = sa.compareTo(sb);
			}
			if (result != 0)
			{
				return result;
			}
		}
		return 0;
	}

	/**
	 * Null-safe equals: two nulls are equal.
	 */
	public static boolean equals(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Removes, in place, every element whose isDeleted() returns true. The method is called by
	 * reflection, so that this package does not depend on de.bramezo.validation.
	 */
	public static void filterDeleted(List<?> list)
	{
		Iterator<?> it = list.iterator();
		while (it.hasNext())
		{
			Object obj = it.next();
			if (obj == null)
			{
				continue;
			}
			try
			{
				Method method = obj.getClass().getMethod("isDeleted");
				if (Boolean.TRUE.equals(method.invoke(obj)))
				{
					it.remove();
				}
			}
			catch (NoSuchMethodException ex)
			{
				// Objects without a deleted flag stay in the list.
			}
			catch (ReflectiveOperationException ex)
			{
				LOG.warn("isDeleted failed on " + obj.getClass().getName(), ex);
			}
		}
	}
}
