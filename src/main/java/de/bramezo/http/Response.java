/*
 * Writes a minimal HTTP/1.1 response: a status line with the return code, a Content-Type guessed
 * from the request path's file extension, and Connection: close. Callers invoke writeHeader,
 * finishHeader and writeContent in that order, and the base writeContent writes no bytes.
 */
package de.bramezo.http;

import de.bramezo.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.MimetypesFileTypeMap;

public class Response
{
	private static final Log LOG = Log.getLogger(Response.class);

	private OutputStream out;

	private Request request;

	private static MimetypesFileTypeMap fileTypeMap;

	/**
	 * Starts as 404 Not Found, so a response whose code is never changed reports not found.
	 */
	private String returnCode = NOT_FOUND;

	public static final String OK = "200 OK";
	public static final String NOT_FOUND = "404 Not Found";

	protected String contentType;

	public Response(Request request, OutputStream out)
	{
		this.out = out;
		this.request = request;
		// Load only once and lazy
		synchronized (LOG)
		{
			if (fileTypeMap == null)
			{
				InputStream in = HttpServer.class.getResourceAsStream("/mimetypes.ext");
				fileTypeMap = new MimetypesFileTypeMap(in);
				try
				{
					in.close();
				}
				catch (IOException ex)
				{
					LOG.error("", ex);
				}
			}
		}
	}

	public Request getRequest()
	{
		return request;
	}

	public void writeHeader() throws IOException
	{
		if (request.getPath() != null)
		{
			// getPath drops the query, so /a.css?v=2 is looked up as /a.css.
			contentType = fileTypeMap.getContentType(request.getPath());
		}
		else
		{
			contentType = fileTypeMap.getContentType("x.txt");
		}
		if (contentType == null)
		{
			contentType = "text/plain";
		}
		out.write("HTTP/1.1 ".getBytes());
		out.write(getReturnCode().getBytes());
		out.write("\r\n".getBytes());
		writeSingleHeader("Content-Type", contentType);
		writeSingleHeader("Connection", "close");

	}

	protected void writeSingleHeader(String header, String value) throws IOException
	{
		out.write(header.getBytes());
		out.write(": ".getBytes());
		out.write(value.getBytes());
		out.write("\r\n".getBytes());
	}

	public void writeContent() throws IOException
	{
		out.write("".getBytes());
	}

	public String getReturnCode()
	{
		return returnCode;
	}

	public void setReturnCode(String returnCode)
	{
		this.returnCode = returnCode;
	}

	public OutputStream getOutputStream()
	{
		return out;
	}

	public void finishHeader() throws IOException
	{
		out.write("\r\n".getBytes());
	}
}
