package de.bramezo.application.keywords;

/**
 * Gives the text for a placeholder of a letter or report.
 */
public interface KeywordReplacer
{
	/**
	 * Returns null when the keyword is unknown for that object.
	 */
	String replace(String keyword, Object object) throws Exception;

	/**
	 * Hands over further data the texts may come from, e.g. ("verein", the club).
	 */
	void setData(String data, Object object);
}
