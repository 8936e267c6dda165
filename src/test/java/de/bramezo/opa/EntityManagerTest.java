/*
 * Tests EntityManager with nested classes that a mapping.xml in a temporary folder maps onto a new
 * H2 database; setUp gives each test a fresh database. The first test stores a graph of duty,
 * persons, shared group, owned account and a fee, then loads it back, updates it, queries an
 * abstract class and stores a duty loaded flat. The second builds ComplexCondition searches:
 * prefix, IN lists, references, OR groups, field expressions, ranges, list paths and a native
 * result set. The third checks that nested transactions commit only at the outermost close and
 * that a rollback anywhere discards all of it.
 */
package de.bramezo.opa;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bramezo.util.AbstractNamedObject;
import de.bramezo.util.GUID;
import de.bramezo.util.Time;
import de.bramezo.validation.AbstractValidateableObject;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.objects.VDouble;
import de.bramezo.validation.objects.VList;
import de.bramezo.validation.objects.VString;
import de.bramezo.validation.objects.VTime;

public class EntityManagerTest
{
	/**
	 * A named object with fixed constants; the persons' kind column refers to one of these.
	 */
	public static class Kind extends AbstractNamedObject
	{
		public static final Kind ACTIVE = new Kind(1, "ACTIVE");

		public static final Kind YOUTH = new Kind(2, "YOUTH");

		private Kind()
		{
		}

		private Kind(int id, String name)
		{
			super(id, name);
		}

		/**
		 * Returns the key unchanged, so the display text is the name itself.
		 */
		@Override
		protected String getString(String key)
		{
			return key;
		}
	}

	/**
	 * The validateable holder through which Person refers to a Kind.
	 */
	public static class VKind extends AbstractValidateableObject<Kind>
	{
		public VKind()
		{
			super(Kind.class);
		}
	}

	/** GROUP is reserved in H2: the mapping names the table. */
	public static class Group extends AbstractValidateableObjectContainer
	{
		GUID id = new GUID();
		VString name = new VString();
	}

	public static class VGroup extends AbstractValidateableObject<Group>
	{
		public VGroup()
		{
			super(Group.class);
		}
	}

	/** VALUE is reserved in H2: the mapping names the column. */
	public static class Account extends AbstractValidateableObjectContainer
	{
		GUID id = new GUID();
		VString value = new VString();
	}

	/**
	 * Group is a reference that several persons can share; account is a plain field that the
	 * mapping marks as owned, so it is stored and loaded with the person.
	 */
	public static class Person extends AbstractValidateableObjectContainer
	{
		GUID id = new GUID();
		VString name = new VString();
		VDate born = new VDate();
		VKind kind = new VKind();
		VGroup group = new VGroup();
		Account account = new Account();
	}

	public static class Duty extends AbstractValidateableObjectContainer
	{
		GUID id = new GUID();
		VDate datum = new VDate();
		VTime start = new VTime();
		VList<Person> participants = new VList<Person>();
	}

	/**
	 * Not mapped itself; Fee and Honour are, and a query on Extension reads both of their tables.
	 */
	public abstract static class Extension extends AbstractValidateableObjectContainer
	{
		GUID id = new GUID();
		Person person;
	}

	public static class Fee extends Extension
	{
		VDouble amount = new VDouble();
	}

	public static class Honour extends Extension
	{
		VString title = new VString();
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private EntityManager em;

	@Before
	public void setUp() throws Exception
	{
		// Nested classes have binary names like Outer$Inner, which the mapping needs for loading
		// them by name.
		String p = EntityManagerTest.class.getName() + "$";
		File mapping = folder.newFile("mapping.xml");
		// Time values go through TimeConverter into a DOUBLE column, Group goes to table "groups",
		// Account's value goes to column "cvalue", and Person owns its account.
		Files.write(mapping.toPath(), ("<entitymanager>"
				+ "<database url=\"jdbc:h2:" + new File(folder.getRoot(), "db").getAbsolutePath() + "\" username=\"sa\" password=\"\" driver=\"org.h2.Driver\"/>"
				+ "<converter type=\"de.bramezo.util.Time\" class=\"de.bramezo.application.TimeConverter\" sqltype=\"DOUBLE\"/>"
				+ "<entity class=\"" + p + "Group\" table=\"groups\"/>"
				+ "<entity class=\"" + p + "Account\"><column field=\"value\" name=\"cvalue\"/></entity>"
				+ "<entity class=\"" + p + "Person\"><owned field=\"account\"/></entity>"
				+ "<entity class=\"" + p + "Duty\"/><entity class=\"" + p + "Fee\"/><entity class=\"" + p + "Honour\"/>"
				+ "</entitymanager>").getBytes("UTF-8"));
		em = new EntityManager("entitymanager");
		em.loadConfiguration(mapping.toURI().toURL());
	}

	/**
	 * Takes a month from 1 to 12 and passes month - 1 because GregorianCalendar counts from 0:
	 * date(2024, 3, 1) is 1 March 2024.
	 */
	private static Date date(int year, int month, int day)
	{
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	private static Person person(String name, Group group, Kind kind, Date born, boolean deleted)
	{
		Person p = new Person();
		p.name.setValue(name);
		p.group.setValue(group);
		p.kind.setValue(kind);
		p.born.setValue(born);
		p.setDeleted(deleted);
		return p;
	}

	private static Duty duty(Date datum, Person... participants)
	{
		Duty d = new Duty();
		d.datum.setValue(datum);
		d.start.setValue(new Time(18.5));
		for(Person p : participants)
		{
			d.participants.add(p);
		}
		return d;
	}

	/**
	 * Keeps list order so assertions can check the order of results.
	 */
	private static List<String> names(List<Person> persons)
	{
		List<String> names = new ArrayList<String>();
		for(Person p : persons)
		{
			names.add(p.name.getValue());
		}
		return names;
	}

	@Test
	public void storesAndLoadsAGraphAndUpdatesOnTheSecondStore() throws Exception
	{
		Group group = new Group();
		group.name.setValue("Jugend");
		Person anna = person("Anna", group, Kind.ACTIVE, date(1990, 5, 10), false);
		anna.account.value.setValue("DE12");
		Person bernd = person("Bernd", group, Kind.YOUTH, null, false);
		Duty duty = duty(date(2024, 3, 1), anna, bernd);
		// With depth Integer.MAX_VALUE the store also writes the duty's participants, their group
		// and their accounts; the fee is stored afterwards and refers to anna, who already has a
		// row.
		em.store(duty, Integer.MAX_VALUE);
		Fee fee = new Fee();
		fee.person = anna;
		fee.amount.setValue(12.5);
		em.store(fee, Integer.MAX_VALUE);

		Duty loaded = em.getByPrimaryKey(Duty.class, duty.id);
		assertEquals(Arrays.asList("Anna", "Bernd"), names(loaded.participants.getValue()));
		assertEquals(new Time(18.5), loaded.start.getValue());
		assertEquals(date(2024, 3, 1), loaded.datum.getValue());
		Person la = loaded.participants.get(0);
		assertEquals("DE12", la.account.value.getValue());
		assertEquals(Kind.ACTIVE, la.kind.getValue());
		assertEquals("Jugend", la.group.getValue().name.getValue());
		// Both persons refer to one group row, and one load hands them the same instance.
		assertSame(la.group.getValue(), loaded.participants.get(1).group.getValue());
		// Values filled by loading count as unchanged.
		assertFalse(la.name.isChanged());

		// a second store updates the row and the owned account
		anna.name.setValue("Anne");
		anna.account.value.setValue("DE34");
		em.store(anna, Integer.MAX_VALUE);
		Person reloaded = em.getByPrimaryKey(Person.class, Integer.MAX_VALUE, anna.id);
		assertEquals("Anne", reloaded.name.getValue());
		assertEquals("DE34", reloaded.account.value.getValue());
		// Still two persons: storing anna again updated her row instead of inserting a new one.
		assertEquals(2, em.getByConditionAsList(Person.class, "").size());

		// a query on the abstract class covers the tables of its subclasses
		List<Extension> extensions = em.getByConditionAsList(Extension.class, "person_id='" + anna.id + "'", Integer.MAX_VALUE);
		assertEquals(1, extensions.size());
		assertEquals(12.5, ((Fee) extensions.get(0)).amount.getValue(), 0);
		assertEquals("Anne", extensions.get(0).person.name.getValue());

		// a duty loaded at depth 0 holds its participants by key only; storing it keeps their rows
		Duty flat = em.getByCondition(Duty.class, "", 0);
		assertEquals(2, flat.participants.size());
		// The participants held by key must not overwrite their stored names and accounts; getDeep
		// then reloads them in full.
		em.store(flat, Integer.MAX_VALUE);
		loaded = em.getDeep(flat, Integer.MAX_VALUE);
		assertEquals(Arrays.asList("Anne", "Bernd"), names(loaded.participants.getValue()));
		assertEquals("DE34", loaded.participants.get(0).account.value.getValue());
	}

	@Test
	public void searchesByComplexConditions() throws Exception
	{
		Group group = new Group();
		group.name.setValue("Aktive");
		Person anna = person("Anna", group, Kind.ACTIVE, date(1990, 5, 10), false);
		// Lower-case name and no group; annette is marked deleted.
		Person andreas = person("andreas", null, Kind.YOUTH, date(1985, 2, 1), false);
		Person annette = person("Annette", group, Kind.ACTIVE, date(1970, 7, 7), true);
		em.store(duty(date(2024, 3, 1), anna), Integer.MAX_VALUE);
		em.store(duty(date(2024, 6, 1), andreas, annette), Integer.MAX_VALUE);

		// begins with, ignoring case, without the deleted ones, ordered by name
		ConditionGroup cgroup = new ConditionGroup();
		Condition con = new Condition(null, "name", Operator.BEGINS_WITH, "AN");
		con.setIgnoreCase(true);
		cgroup.addCondition(con);
		cgroup.addCondition(new Condition(null, "deleted", Operator.NOT_EQUAL, true));
		ComplexCondition<Person> query = new ComplexCondition<Person>(em, Person.class);
		query.setConditions(cgroup);
		query.setOrderBy(em.getObjectMapper(Person.class).getAttribute("name"));
		// BEGINS_WITH "AN" ignoring case matches Anna, andreas and Annette; NOT_EQUAL true on
		// deleted drops Annette; in the order by name "Anna" comes before "andreas" since
		// upper-case letters sort before lower-case ones.
		assertEquals(Arrays.asList("Anna", "andreas"), names(em.getByComplexCondition(query)));

		// IN, a reference, a named object, a nested OR group and a field expression
		cgroup = new ConditionGroup();
		cgroup.addCondition(new Condition(null, "id", Operator.IN, Arrays.asList(anna.id, annette.id)));
		cgroup.addCondition(new Condition(null, "group", Operator.EQUALS, group));
		ConditionGroup or = new ConditionGroup(ConditionGroup.Operator.OR);
		or.addCondition(new Condition(null, "kind", Operator.EQUALS, Kind.YOUTH));
		// ${FIELD} stands for the born column, so this compares its month: Anna was born in May
		// (5) and matches, Annette in July (7) does not.
		or.addCondition(new Condition(null, "born", Operator.IN, Arrays.asList(4, 5), "extract(MONTH from ${FIELD})"));
		cgroup.addGroup(or);
		query = new ComplexCondition<Person>(em, Person.class);
		query.setConditions(cgroup);
		// IN keeps anna and annette, the group keeps both, and the OR group keeps only anna since
		// neither is YOUTH; the deleted flag is not checked here.
		assertEquals(Arrays.asList("Anna"), names(em.getByComplexCondition(query)));

		// a date range
		cgroup = new ConditionGroup();
		cgroup.addCondition(new Condition(null, "datum", Operator.GREATER_EQUAL, date(2024, 2, 1)));
		// Both bounds include their day: the 1 March duty matches, the 1 June duty is outside.
		cgroup.addCondition(new Condition(null, "datum", Operator.LOWER_EQUAL, date(2024, 3, 1)));
		ComplexCondition<Duty> duties = new ComplexCondition<Duty>(em, Duty.class);
		duties.setConditions(cgroup);
		List<Duty> found = em.getByComplexCondition(duties);
		assertEquals(1, found.size());
		assertEquals(Arrays.asList("Anna"), names(found.get(0).participants.getValue()));

		// a path over a list
		cgroup = new ConditionGroup();
		cgroup.addCondition(new Condition("participants", "name", Operator.EQUALS, "Annette"));
		duties = new ComplexCondition<Duty>(em, Duty.class);
		// The path joins the participant list, so the condition on "name" tests the participants'
		// names; only the June duty has Annette.
		duties.setPaths(new String[] { "participants" });
		duties.setConditions(cgroup);
		found = em.getByComplexCondition(duties);
		assertEquals(1, found.size());
		assertEquals(date(2024, 6, 1), found.get(0).datum.getValue());

		// native: the ids of the participants since a date
		cgroup = new ConditionGroup();
		cgroup.addCondition(new Condition(null, "datum", Operator.GREATER_EQUAL, date(2024, 1, 1)));
		duties = new ComplexCondition<Duty>(em, Duty.class);
		duties.setPaths(new String[] { "participants" });
		duties.setDistinct(true);
		duties.setConditions(cgroup);
		// Native asks for the participants' id column rather than Duty objects; with setDistinct
		// each id comes once.
		duties.setNative(Arrays.asList(new AttributeByPath("participants", "id")));
		// The ResultSet is read between startTransaction and closeTransaction, after which it is
		// not used again.
		em.startTransaction();
		ResultSet result = em.getByComplexConditionAsResultSet(duties);
		Set<String> ids = new HashSet<String>();
		while(result.next())
		{
			ids.add(result.getString("id"));
		}
		em.closeTransaction();
		// Both duties fall after 1 January 2024, so all three participants appear.
		assertEquals(new HashSet<String>(Arrays.asList(anna.id.toString(), andreas.id.toString(), annette.id.toString())), ids);
	}

	/**
	 * Runs exists on another thread, which does not join this thread's transaction, so it only
	 * sees committed rows.
	 */
	private boolean existsForOthers(Object obj) throws Exception
	{
		return Executors.newSingleThreadExecutor().submit(() -> em.exists(obj)).get();
	}

	@Test
	public void nestedTransactionsCommitAtTheOutermostAndRollBackWhole() throws Exception
	{
		Group a = new Group();
		em.startTransaction();
		em.startTransaction();
		em.store(a);
		em.closeTransaction();
		// Closing the inner transaction does not commit; only the outermost close does.
		assertFalse(existsForOthers(a));
		em.closeTransaction();
		assertTrue(existsForOthers(a));

		Group b = new Group();
		Group c = new Group();
		em.startTransaction();
		em.store(b);
		em.startTransaction();
		em.store(c);
		// A rollback of the inner transaction also discards b, which was stored in the outer one,
		// so neither row exists after the outer close.
		em.rollbackTransaction();
		em.closeTransaction();
		assertFalse(em.exists(b));
		assertFalse(em.exists(c));

		// without a transaction the operation runs in its own
		em.store(b);
		assertTrue(existsForOthers(b));
	}
}
