package de.bramezo.application.keywords;

import de.bramezo.log.Log;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base of the keyword replacers. The plugins register theirs at the extension point
 * de.bramezo.application.keywords: {@code <extension point="de.bramezo.application.keywords"
 * class="..."/>}.
 */
public abstract class AbstractKeywordReplacer implements KeywordReplacer
{
	private static final Log LOG = Log.getLogger(AbstractKeywordReplacer.class);

	private static final String EXT_POINT = "de.bramezo.application.keywords";

	/**
	 * A replacer that asks every registered replacer in turn and gives the first text that is not
	 * null, so each plugin answers for its own keys.
	 */
	public static KeywordReplacer getInstance()
	{
		List<KeywordReplacer> replacers = new ArrayList<KeywordReplacer>();
		for (Extension ext : ExtensionManager.getExtensionPoint(EXT_POINT).getExtensions())
		{
			String className = ext.getXml().getAttribute("class");
			try
			{
				replacers.add((KeywordReplacer) Class.forName(className).getDeclaredConstructor().newInstance());
			}
			catch (Exception e)
			{
				LOG.error("Unable to create keyword replacer " + className, e);
			}
		}
		return new CompositeKeywordReplacer(replacers);
	}

	/**
	 * Does nothing; replacers that need further data override it.
	 */
	@Override
	public void setData(String data, Object object)
	{
	}

	/**
	 * A date in the default locale's format; null gives "".
	 */
	protected String format(Date date)
	{
		if (date == null)
			return "";
		return DateFormat.getDateInstance().format(date);
	}

	private static class CompositeKeywordReplacer extends AbstractKeywordReplacer
	{
		private List<KeywordReplacer> replacers;

		CompositeKeywordReplacer(List<KeywordReplacer> replacers)
		{
			this.replacers = replacers;
		}

		@Override
		public String replace(String keyword, Object object) throws Exception
		{
			String ret = null;
			for (int i = 0; ret == null && i < replacers.size(); i++)
			{
				ret = replacers.get(i).replace(keyword, object);
			}
			return ret;
		}

		@Override
		public void setData(String data, Object object)
		{
			for (KeywordReplacer replacer : replacers)
			{
				replacer.setData(data, object);
			}
		}
	}
}
