/*
 * Orders members by getName in descending order, because the second name is compared against the
 * first.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.verein.Mitglied;

import java.util.Comparator;

public class MitgliedComparator implements Comparator<Mitglied>
{
	public int compare(Mitglied m1, Mitglied m2)
	{
		String s1 = m1.getName();
		String s2 = m2.getName();
		return s2.compareTo(s1);
	}
}
