/*
 * Groups content handlers under a regex matched against host and path. HttpServer calls
 * isAccepting, then createResponse lets the handlers produce the response.
 */
package de.bramezo.http;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VirtualServer
{
	private List<ContentHandler> contentHandlers = new ArrayList<>();
	private Pattern uriPattern;
	
	public VirtualServer(String pattern)
	{
		uriPattern = Pattern.compile(pattern);
	}
	
	public boolean isAccepting(Request request)
	{
		// Joins the host header, a slash and the path, so example.org and /index.html give
		// example.org//index.html; find also accepts partial matches.
		String uri= request.getHeader("host")+"/"+request.getRequestPath();
		return uriPattern.matcher(uri).find();
	}

	/**
	 * Tries handlers in order, and each handler's patterns with find on the request path. The
	 * first non-null response wins; null is returned if no handler produces one.
	 */
	public Response createResponse(Request request, OutputStream out)
	{
		Response response = null;
		int size = this.contentHandlers.size();
		for(int i=0;i<size; i++)
		{
			ContentHandler cm = contentHandlers.get(i);
			List<Pattern> patterns = cm.getPatterns();
			for(int x=0; x<patterns.size(); x++)
			{
				Pattern pattern = patterns.get(x);
				String uri = request.getRequestPath();
				Matcher matcher = pattern.matcher(uri);
				if(matcher.find())
				{
					response = cm.createResponse(request, out);
					if(response != null)
					{
						break;
					}
				}
			}
			if(response != null)
			{
				return response;
			}
		}
		return response;
	}

	public void addContentHandler(ContentHandler handler)
	{
		contentHandlers.add(handler);
	}

	public List<ContentHandler> getContentHandlers()
	{
		return new ArrayList<ContentHandler>(contentHandlers);
	}
}
