/*
 * Starts the web server: reads HTTP settings from a config file, gives the first virtual server
 * the web app and a static file handler, then runs the server on its own thread. Any startup error
 * is logged, not thrown.
 */
package de.bramezo.verein.piserv;

import de.bramezo.application.Application;
import de.bramezo.http.HttpServer;
import de.bramezo.http.VirtualServer;
import de.bramezo.http.file.FileContentHandler;
import de.bramezo.log.Log;
import de.bramezo.piserv.PiServ;

import java.io.File;
import java.util.regex.Pattern;

public class Server implements Runnable
{
    private static final Log LOG = Log.getLogger(Server.class);
    @Override
    public void run()
    {
        try
        {
            Application.getInstance();
            
            HttpServer server = new HttpServer();
            server.loadConfiguration(new File("config/webconfig.xml").toURI().toURL());
            // Uses only the first configured virtual server; if there is none, the exception is
            // caught below.
            VirtualServer vServer = server.getVirtualServers().get(0);
            PiServ.loadWebApp(vServer);
            
            FileContentHandler fileHandler = new FileContentHandler();
            fileHandler.setParameter("baseDir", "webapp/war");
            // ".*" matches every request path, so files under webapp/war can serve any request.
            fileHandler.addPattern(Pattern.compile(".*"));
            fileHandler.init();
            vServer.addContentHandler(fileHandler);
            server.startAsThread();
        }
        catch(Exception exc)
        {
            // Logs with an empty message, so the exception carries all the detail.
            LOG.error("", exc);
        }
    }
    
}
