package de.bramezo.trizia;

import java.io.InputStream;
import java.net.URL;

import org.dom4j.io.SAXReader;

import de.bramezo.log.Log;

/**
 * The launcher: reads the plugins of the installation and runs the "platform.runners"
 * extensions, the main application on this thread, the others in threads of their own.
 */
public class Trizia
{
	private static final Log LOG = Log.getLogger(Trizia.class);

	public static void main(String[] args) throws Exception
	{
		ExtensionManager.init(args);
		Runnable main = null;
		for(Extension ext : ExtensionManager.getExtensionPoint("platform.runners").getExtensions())
		{
			Runnable runner = (Runnable) Class.forName(ext.getXml().getAttribute("class")).getDeclaredConstructor().newInstance();
			if(ext.getXml().hasAttribute("isMainApplication"))
				main = runner;
			else
				new Thread(runner, ext.getPlugin().getId()).start();
		}
		if(main != null)
			main.run();
		else
			LOG.info("No main application found");
	}

	public static Document read(URL url) throws Exception
	{
		return new Document(readXml(url), null);
	}

	static org.dom4j.Document readXml(URL url) throws Exception
	{
		SAXReader reader = new SAXReader();
		reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		try(InputStream in = url.openStream())
		{
			return reader.read(in);
		}
	}
}
