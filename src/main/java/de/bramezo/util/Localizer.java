package de.bramezo.util;

import de.bramezo.log.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Texts of one localization bundle, read from the class-path resource
 * <code>&lt;basename&gt;.properties</code> (UTF-8). A text's placeholders are written
 * <code>${name}</code> and filled from name/value pairs, e.g.
 * <code>getString("key", "size", "1024x768")</code>.
 */
public class Localizer
{
	private static final Log LOG = Log.getLogger(Localizer.class);

	/** Prefix of the text given for a missing key; de.bramezo.verein.ui.Localize tests it. */
	private static final String MISSING_PREFIX = "!TODO!:";

	private static final Map<String, Localizer> INSTANCES = new LinkedHashMap<String, Localizer>();

	private final Properties texts = new Properties();

	private Localizer(String path)
	{
		InputStream in = Localizer.class.getResourceAsStream(path + ".properties");
		if (in == null)
		{
			LOG.debug("Localization not found: " + path);
			return;
		}
		try
		{
			texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			in.close();
		}
		catch (Exception ex)
		{
			LOG.warn("Could not read localization " + path, ex);
		}
	}

	/**
	 * Accepts "/localization/x" and "localization/x" alike; both give the same cached instance.
	 */
	public static Localizer getInstance(String basename)
	{
		String path = basename.startsWith("/") ? basename : "/" + basename;
		synchronized (INSTANCES)
		{
			Localizer localizer = INSTANCES.get(path);
			if (localizer == null)
			{
				localizer = new Localizer(path);
				INSTANCES.put(path, localizer);
			}
			return localizer;
		}
	}

	/**
	 * Looks the key up in every bundle loaded so far.
	 */
	public static String getStringGlobally(String key)
	{
		List<Localizer> all;
		synchronized (INSTANCES)
		{
			all = new ArrayList<Localizer>(INSTANCES.values());
		}
		for (Localizer localizer : all)
		{
			String text = localizer.texts.getProperty(key);
			if (text != null)
			{
				return text;
			}
		}
		return MISSING_PREFIX + key;
	}

	public String getString(String key)
	{
		return getString(key, new String[0]);
	}

	/**
	 * @param params name/value pairs; each <code>${name}</code> in the text is replaced by its value
	 */
	public String getString(String key, String... params)
	{
		String text = texts.getProperty(key);
		if (text == null)
		{
			return MISSING_PREFIX + key;
		}
		if (params != null)
		{
			for (int i = 0; i + 1 < params.length; i += 2)
			{
				text = text.replace("${" + params[i] + "}", String.valueOf(params[i + 1]));
			}
		}
		return text;
	}
}
