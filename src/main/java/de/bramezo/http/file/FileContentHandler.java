/*
 * Serves files from a configured base directory: init resolves the "baseDir" parameter to an
 * absolute path, and each request becomes a FileResponse whose constructor resolves the request
 * path under it and chooses OK or NOT_FOUND. OK responses get extra date headers, then the file
 * bytes are streamed, otherwise a short 404 text is sent. init must run before createResponse,
 * since FileResponse reads baseDir.
 */
package de.bramezo.http.file;

import de.bramezo.http.AbstractContentHandler;
import de.bramezo.http.Request;
import de.bramezo.http.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class FileContentHandler extends AbstractContentHandler
{
	private File baseDir;
	
	@Override
	public Response createResponse(Request request, OutputStream out)
	{
		return new FileResponse(request, out);
	}
	
	@Override
	public void init()
	{
		baseDir = new File(getParameter("baseDir")).getAbsoluteFile();
	}
	
	class FileResponse extends Response
	{
		private File file;
		
		public FileResponse(Request request, OutputStream out)
		{
			super(request, out);
			// The request path may contain ".." segments, so the result is checked before use.
			file = new File(baseDir, request.getPath());
			if(!isInBaseDir())
			{
				setReturnCode(NOT_FOUND);
			}
			else if(!file.exists() || !file.isFile())
			{
				setReturnCode(NOT_FOUND);
			}
			else
			{
				setReturnCode(OK);
			}
		}
		
		/**
		 * Checks that the requested file lies inside the base directory,
		 * with "." and ".." segments resolved.
		 */
		private boolean isInBaseDir()
		{
			try
			{
				// With base /srv and path "../etc/x", the normalized /etc/x does not start with
				// /srv, giving false; Path.startsWith compares whole name elements, so /srv2 is
				// also outside.
				return file.toPath().normalize().startsWith(baseDir.toPath().normalize());
			}
			catch(InvalidPathException e)
			{
				return false;
			}
		}
		
		@Override
		public void writeHeader() throws IOException
		{
			super.writeHeader();
			if(getReturnCode() == OK && contentType != "XXXXXX")
			{
				Calendar cal = new GregorianCalendar(Locale.GERMANY);
				SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US);
				writeSingleHeader("Date", df.format(cal.getTime()));
				// Expires is set one hour after the Date value.
				cal.add(Calendar.HOUR, 1);
				writeSingleHeader("Expires", df.format(cal.getTime()));
				writeSingleHeader("Last-Modified", df.format(new Date(file.lastModified())));
			}
		}
				
		@Override
		public void writeContent() throws IOException
		{
			// Repeats the constructor's checks at write time, so a file removed in between yields
			// the 404 text.
			if(isInBaseDir() && file.exists() && file.isFile())
			{
				FileInputStream in = new FileInputStream(file);
				FileContentHandler.copy(in, getOutputStream());
				in.close();
			}
			else
			{
				getOutputStream().write("404 File not found".getBytes());
			}
		}
		
	}
	
}
