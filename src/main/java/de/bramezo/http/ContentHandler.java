/*
 * Contract for pluggable handlers: HttpServer sets their patterns, parameters and XML config, then
 * calls init; VirtualServer calls createResponse when a pattern matches the request path.
 */
package de.bramezo.http;

import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

public interface ContentHandler
{
	public void init();
	
	public Response createResponse(Request request, OutputStream out);

	public List<Pattern> getPatterns();

	public void addPattern(Pattern pattern);

	public void setParameter(String name, String value);

	public String getParameter(String name);

	public void setConfig(Element config);
}
