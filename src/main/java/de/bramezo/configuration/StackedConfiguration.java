/*
 * Chains configurations: raw reads return the first non-null value scanning from index 0, raw
 * writes go only to index 0, and keys from every layer are concatenated. Contexts and listeners
 * are handled by this wrapper, while the layers are queried raw.
 */
package de.bramezo.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class StackedConfiguration extends AbstractConfiguration
{
	private Stack<Configuration> stack = new Stack<Configuration>();

	public void addConfiguration(Configuration conf)
	{
		stack.add(conf);
	}

	public void insertConfiguration(Configuration conf, int position)
	{
		// Later elements shift down; position 0 makes conf the write target.
		stack.insertElementAt(conf, position);
	}

	public Stack<Configuration> getStack()
	{
		return stack;
	}

	@Override
	public void setStringInternal(String nameOfString, String value)
	{
		// frontmost element is used for setting values
		stack.get(0).setStringInternal(nameOfString, value);
	}

	@Override
	public String getStringInternal(String nameOfString)
	{
		// With layers [A, B] where only B holds the key, A returns null and the scan returns B's
		// value.
		String rc = null;
		int index = 0;
		while(index < stack.size() && rc == null)
		{
			Configuration conf = stack.get(index);
			rc = conf.getStringInternal(nameOfString);
			index++;
		}
		return rc;
	}
	
	@Override
	public List<String> getAllKeys()
	{
		List<String> rc = new ArrayList<String>();
		for (Configuration configuration : stack)
		{
			// A key held by several layers appears once per layer.
			rc.addAll(configuration.getAllKeys());
		}
		return rc;
	}

}
