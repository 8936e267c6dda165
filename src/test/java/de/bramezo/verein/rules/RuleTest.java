/*
 * Checks the membership rules on hand-built members, ranks and courses without a database. One
 * test asks which of two members meets each rule on a reference day. Others check that cycle
 * checks over rank and course requirements reject only real loops, and that unnamed courses and
 * honours sort first. The helpers date, mitglied and rang build the objects. checkForCycle and
 * assertCycle start a check with the starting rank or course already in the trace.
 */
package de.bramezo.verein.rules;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import de.bramezo.util.GUID;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.dienstgrad.Dienstgrad;
import de.bramezo.verein.dienstgrad.DienstgradErweiterung;
import de.bramezo.verein.dienstgrad.DienstgradRule;
import de.bramezo.verein.dienstgrad.DienstgradVerleihung;
import de.bramezo.verein.ehrung.Ehrung;
import de.bramezo.verein.lehrgang.Lehrgang;
import de.bramezo.verein.lehrgang.LehrgangsErweiterung;
import de.bramezo.verein.lehrgang.LehrgangsTeilnahme;
import de.bramezo.verein.lehrgang.LehrgangsTeilnahmeRule;
import de.bramezo.verein.objects.Status;

public class RuleTest
{
	private static Date date(int year, int month, int day)
	{
		// Calendar months count from zero, so date(2020, 6, 1) passes 5 and yields 1 June 2020.
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	private static Mitglied mitglied(Date geburt, Date eintritt, Status status)
	{
		Mitglied m = new Mitglied();
		m.getGeburtsdatum().setValue(geburt);
		m.getEintrittsdatum().setValue(eintritt);
		m.getStatus().setValue(status);
		// Both extensions are attached here so the test can later fetch them with getErweiterung
		// and add a rank award or a course attendance.
		m.getErweiterungen().add(new DienstgradErweiterung());
		m.getErweiterungen().add(new LehrgangsErweiterung());
		return m;
	}

	@Test
	public void rulesTellWhoQualifiesOnTheReferenceDay()
	{
		Status aktiv = new Status();
		Status jugend = new Status();
		Dienstgrad truppmann = new Dienstgrad();
		Lehrgang grundlehrgang = new Lehrgang();
		// On the reference day 1 June 2020 this member is 40 and entered 20 years earlier. He has
		// held class C since 2005, the rank since 2003 and a passed course since 2001, so every
		// rule in the array below must hold for him.
		Mitglied alt = mitglied(date(1980, 1, 1), date(2000, 1, 1), aktiv);
		alt.getKlasseC().setValue(date(2005, 1, 1));
		DienstgradVerleihung dv = new DienstgradVerleihung();
		dv.setDienstgrad(truppmann);
		dv.getDatum().setValue(date(2003, 1, 1));
		alt.getErweiterung(DienstgradErweiterung.class).add(dv);
		LehrgangsTeilnahme lt = new LehrgangsTeilnahme();
		lt.setLehrgang(grundlehrgang);
		lt.getBestanden().setValue(true);
		lt.getDatum().setValue(date(2001, 1, 1));
		alt.getErweiterung(LehrgangsErweiterung.class).add(lt);
		// This member is 10 on the reference day, entered two years earlier, has youth status and
		// no licence, rank or course, so every rule in the array must fail for him.
		Mitglied jung = mitglied(date(2010, 1, 1), date(2018, 1, 1), jugend);

		Map<String, Object> env = new HashMap<String, Object>();
		// The rules take the reference day from this environment under the key refDate, not from
		// the clock, so the ages and years of service are fixed.
		env.put("refDate", date(2020, 6, 1));
		DienstzeitRule dienstzeit = new DienstzeitRule();
		dienstzeit.setAktiveJahre(10);
		DienstgradRule dienstgrad = new DienstgradRule(truppmann);
		dienstgrad.setErhalten(true);
		LehrgangsTeilnahmeRule lehrgang = new LehrgangsTeilnahmeRule(grundlehrgang);
		lehrgang.setBestanden(true);
		AndRule and = new AndRule();
		and.add(new AgeRule(18));
		and.add(new StatusRule(aktiv));
		// The OR must hold for both members: the young one through the youth status, the old one
		// through the age of 18.
		OrRule or = new OrRule();
		or.add(new StatusRule(jugend));
		or.add(new AgeRule(18));

		Rule[] rules = { new AgeRule(18), new StatusRule(aktiv), dienstzeit,
				new FuehrerscheinRule(FuehrerscheinRule.Fuehrerschein.KLASSE_C), and, dienstgrad, lehrgang };
		for (Rule rule : rules)
		{
			assertTrue(rule.toString(), rule.evaluate(alt, env));
			assertFalse(rule.toString(), rule.evaluate(jung, env));
		}
		assertTrue(or.evaluate(alt, env));
		assertTrue(or.evaluate(jung, env));
		// The negation flips AgeRule(18): false for the 40-year-old, true for the 10-year-old.
		Rule not = new NotRule(new AgeRule(18));
		assertFalse(not.evaluate(alt, env));
		assertTrue(not.evaluate(jung, env));
	}

	/**
	 * Wraps the given rules in one AND and makes it the new rank's rule; with no arguments the
	 * rank gets an empty AND.
	 */
	private static Dienstgrad rang(Rule... rules)
	{
		Dienstgrad dg = new Dienstgrad();
		AndRule and = new AndRule();
		for (Rule rule : rules)
		{
			and.add(rule);
		}
		dg.setRule(and);
		return dg;
	}

	/**
	 * The check as its callers start it: the trace holds the starting rank or course.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void checkForCycle(Rule rule, Object start)
	{
		// A raw list, so the same helper can seed the trace with a rank or a course.
		List trace = new ArrayList();
		trace.add(start);
		rule.checkForCycle(trace);
	}

	private static void assertCycle(Rule rule, Object start)
	{
		try
		{
			checkForCycle(rule, start);
			// Reached only when the check returns normally. The AssertionError from fail is not a
			// RuntimeException, so it escapes the catch, while any RuntimeException from the check
			// counts as the reported cycle.
			fail("no cycle found");
		}
		catch (RuntimeException expected)
		{
		}
	}

	@Test
	public void rankChainEndsAtRanksWithoutRule()
	{
		Dienstgrad ohneRegel = new Dienstgrad();
		// The rank without a rule is reached on two paths, directly and through the middle rank.
		// Meeting it twice must not be taken for a cycle.
		Dienstgrad start = rang(new DienstgradRule(rang(new DienstgradRule(ohneRegel))), new DienstgradRule(ohneRegel));
		checkForCycle(start.getRule(), start);
	}

	@Test
	public void rankLoopBelowTheStartIsACycle()
	{
		// d and e require each other, but the start rank is outside that loop. The check must
		// still find it rather than recurse without end.
		Dienstgrad d = new Dienstgrad();
		Dienstgrad e = rang(new DienstgradRule(d));
		d.setRule(new DienstgradRule(e));
		Dienstgrad start = rang(new DienstgradRule(d));
		assertCycle(start.getRule(), start);
	}

	@Test
	public void courseRequiredOnTwoPathsIsNoCycle()
	{
		Lehrgang grund = new Lehrgang();
		Lehrgang funk = new Lehrgang();
		// grund is required twice, once through funk and once directly by the group-leader course,
		// a diamond and not a loop.
		funk.setRule(new LehrgangsTeilnahmeRule(grund));
		AndRule and = new AndRule();
		and.add(new LehrgangsTeilnahmeRule(funk));
		and.add(new LehrgangsTeilnahmeRule(grund));
		Lehrgang gruppenfuehrer = new Lehrgang();
		gruppenfuehrer.setRule(and);
		checkForCycle(gruppenfuehrer.getRule(), gruppenfuehrer);
	}

	@Test
	public void courseRequiringItselfIsACycle()
	{
		Lehrgang lehrgang = new Lehrgang();
		// The course's rule names the course itself, which is already the start of the trace.
		lehrgang.setRule(new LehrgangsTeilnahmeRule(lehrgang));
		assertCycle(lehrgang.getRule(), lehrgang);
	}

	@Test
	public void coursesAndHonoursWithoutNameSortFirst()
	{
		Lehrgang truppmann = new Lehrgang();
		truppmann.getName().setValue("Truppmann");
		Lehrgang neu = new Lehrgang();
		// The course without a name must come before Truppmann after sorting.
		List<Lehrgang> lehrgaenge = new ArrayList<Lehrgang>(Arrays.asList(truppmann, neu));
		Collections.sort(lehrgaenge);
		assertEquals(Arrays.asList(neu, truppmann), lehrgaenge);
		Ehrung silber = new Ehrung();
		silber.getName().setValue("Silber");
		// The dummy honour is made from a fresh GUID and is given no name, so it must sort before
		// Silber.
		Ehrung dummy = Ehrung.createDummy(new GUID());
		List<Ehrung> ehrungen = new ArrayList<Ehrung>(Arrays.asList(silber, dummy));
		Collections.sort(ehrungen);
		assertEquals(Arrays.asList(dummy, silber), ehrungen);
	}
}
