/*
 * Holds one parsed HTTP request: method, request path with query, protocol, headers, query
 * parameters and, for POST, a stream over the body. HttpServer fills it and handlers read it.
 */
package de.bramezo.http;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Request
{
	private Map<String, String> parameters = new HashMap<String, String>();
	private Map<String, String> headers = new HashMap<String, String>();
	private HttpServer.METHOD method;
	private String path = "";
	private String protocolVersion;
	private InputStream inputStream;
	
	public String getParameter(String name)
	{
		return parameters.get(name);
	}

	public void addParameter(String parameter, String value)
	{
		parameters.put(parameter, value);
	}

	public String getHeader(String name)
	{
		return headers.get(name);
	}

	public int getContentLength()
	{
		// Throws NumberFormatException when the header is missing or not a number.
		return Integer.parseInt(getHeader("content-length"));
	}

	public HttpServer.METHOD getMethod()
	{
		return method;
	}

	public void setMethod(HttpServer.METHOD method)
	{
		this.method = method;
	}

	public void addHeader(String header, String value)
	{
		// Names are lowercased on insert and looked up exactly, so getHeader needs lowercase names
		// such as content-length.
		headers.put(header.toLowerCase(), value);
	}

	public String getRequestPath()
	{
		return path;
	}

	public String getPath()
	{
		int index = path.indexOf('?');
		if(index >= 0)
		{
			return path.substring(0, index);
		}
		return path;
	}

	public void setRequestPath(String path)
	{
		this.path = path;
	}

	/**
	 * Returns the text before the first comma, so de-DE,de;q=0.9 gives de-DE; a header with no
	 * comma is returned whole.
	 */
	public String getPreferredLanguage()
	{
		String lang = getHeader("accept-language");
		if(lang != null)
		{
			int index = lang.indexOf(',');
			if(index > 0)
			{
				return lang.substring(0, index);
			}
			return lang;
		}
		return null;
	}

	public String getProtocol()
	{
		return protocolVersion;
	}

	public void setProtocol(String protocol)
	{
		this.protocolVersion = protocol;
	}

	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}
}
