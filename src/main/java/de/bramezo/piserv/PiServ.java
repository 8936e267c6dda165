package de.bramezo.piserv;

import de.bramezo.http.AbstractContentHandler;
import de.bramezo.http.Request;
import de.bramezo.http.Response;
import de.bramezo.http.VirtualServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

/**
 * The web app of the installation: its pages are the static files of webapp/war, which
 * de.bramezo.verein.piserv.Server serves after the handlers added here.
 */
public class PiServ
{
	/**
	 * Adds the handler that sends a request of the root to the start page index.html.
	 */
	public static void loadWebApp(VirtualServer vServer)
	{
		StartPageHandler handler = new StartPageHandler();
		handler.addPattern(Pattern.compile("^/(\\?.*)?$"));
		handler.init();
		vServer.addContentHandler(handler);
	}

	static class StartPageHandler extends AbstractContentHandler
	{
		@Override
		public Response createResponse(Request request, OutputStream out)
		{
			Response response = new Response(request, out)
			{
				@Override
				public void writeHeader() throws IOException
				{
					super.writeHeader();
					writeSingleHeader("Location", "/index.html");
				}
			};
			response.setReturnCode("302 Found");
			return response;
		}
	}
}
