/*
 * Stores whatever is set on a ContentHandler: a list of URL patterns, string parameters, and the
 * configuration element exactly as received. init does nothing, so subclasses override it for
 * their setup. copy delegates to HttpServer.copy.
 */
package de.bramezo.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Keeps the patterns, parameters and configuration element of a content handler.
 */
public abstract class AbstractContentHandler implements ContentHandler
{
	private List<Pattern> patterns = new ArrayList<>();
	private Map<String, String> parameters = new HashMap<>();
	protected Element config;

	@Override
	public void init()
	{
	}

	@Override
	public List<Pattern> getPatterns()
	{
		// Returns the live list, so changes a caller makes to it change this handler's patterns.
		return patterns;
	}

	@Override
	public void addPattern(Pattern pattern)
	{
		patterns.add(pattern);
	}

	@Override
	public void setParameter(String name, String value)
	{
		parameters.put(name, value);
	}

	@Override
	public String getParameter(String name)
	{
		// Returns null for a name that was never set. Setting a name again replaces its value.
		return parameters.get(name);
	}

	@Override
	public void setConfig(Element config)
	{
		this.config = config;
	}

	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		HttpServer.copy(in, out);
	}
}
