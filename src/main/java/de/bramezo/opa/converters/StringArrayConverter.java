/*
 * Joins a String array into one semicolon-separated string, and splits such a string back into an
 * array.
 */
package de.bramezo.opa.converters;

import de.bramezo.opa.AbstractConverter;

public class StringArrayConverter extends AbstractConverter
{

	@Override
	public Object fromObject(Object object)
	{
		String[] list = (String[]) object;
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for(String s : list)
		{
			// The separator goes only between elements, so {"a","b"} gives "a;b".
			if(i != 0)
			{
				sb.append(";");
			}
			sb.append(s);
			i++;
		}
		return sb.toString();
	}

	@Override
	public Object toObject(Object object)
	{
		String text = (String) object;
		// String.split drops trailing empty strings, so "a;;" yields {"a"}.
		return text.split(";");
	}

}
