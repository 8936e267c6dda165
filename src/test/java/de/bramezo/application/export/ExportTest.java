/*
 * Tests CSV export definitions against an entity manager that ShippedMapping opens in a temporary
 * folder. The helpers build members and statuses, find a definition's field by its definition ID
 * to wrap it in a FieldCondition, and store a single member and export it with a chosen field. The
 * checks cover quoting, a condition without a value, NULL comparison for empty numbers and dates,
 * a definition merged with a fragment, and a full export filtered by AND and OR conditions.
 */
package de.bramezo.application.export;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.ShippedMapping;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.objects.Geschlecht;
import de.bramezo.verein.objects.Status;

/**
 * An export definition of the test plugin (src/test/plugins/export) over the members.
 */
public class ExportTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static Mitglied mitglied(String vorname, String nachname, Status status)
	{
		Mitglied m = new Mitglied();
		m.getVorname().setValue(vorname);
		m.getNachname().setValue(nachname);
		m.getStatus().setValue(status);
		return m;
	}

	private static Status status(String name)
	{
		Status status = new Status();
		status.getName().setValue(name);
		return status;
	}

	/**
	 * Loops over every field, so the last one with a matching definition ID wins; with no match,
	 * setField is never called.
	 */
	private static FieldCondition condition(Export export, String fieldID, Operator operator, String value)
	{
		FieldCondition condition = new FieldCondition();
		for(Field f : export.getAllFields())
		{
			if(f.getDefinitionID().equals(fieldID))
			{
				condition.setField(f);
			}
		}
		condition.setOperator(operator);
		condition.getValue().setValue(value);
		return condition;
	}

	private static Field field(Class<?> type, String column)
	{
		Field f = new Field();
		f.setType(type);
		f.setColumn(column);
		return f;
	}

	/**
	 * Stores the member through the default entity manager, adds the field to the export and reads
	 * the written file as UTF-8.
	 */
	private static String export(Export export, String fieldID, Mitglied m) throws Exception
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		em.store(m);
		em.closeTransaction();
		// With no operator and no value, the condition serves only to look up the field.
		export.addField(condition(export, fieldID, null, null).getField());
		return new String(Files.readAllBytes(export.export(false).toPath()), "UTF-8");
	}

	@Test
	public void quotesInTheNameOfAReferencedObjectAreDoubled() throws Exception
	{
		ShippedMapping.open(folder.getRoot());
		String csv = export(new Export("mitglieder"), "STATUS", mitglied("Anna", "Huber", status("Die \"Alten\"")));
		// Each value is quoted, inner quotes are doubled and lines end in CRLF, so the status name
		// comes out as "Die ""Alten""".
		assertEquals("\"Status\"\r\n\"Die \"\"Alten\"\"\"\r\n", csv);
	}

	@Test
	public void aTextConditionWithoutValue() throws Exception
	{
		ShippedMapping.open(folder.getRoot());
		Export export = new Export("mitglieder");
		// NOT_NULL without a value must still give working SQL and keep the member with a last
		// name.
		export.getCondition().add(condition(export, "NACHNAME", Operator.NOT_NULL, null));
		assertEquals("\"Nachname\"\r\n\"Huber\"\r\n", export(export, "NACHNAME", mitglied("Anna", "Huber", null)));
	}

	@Test
	public void anEmptyNumberOrDateIsComparedWithNull()
	{
		// An EQUALS condition with no value on a Double or Date field is turned into a comparison
		// with NULL rather than with a quoted literal.
		assertEquals("betrag = NULL", emptyCondition(Double.class, "betrag"));
		assertEquals("geburtsdatum = NULL", emptyCondition(Date.class, "geburtsdatum"));
	}

	private static String emptyCondition(Class<?> type, String column)
	{
		FieldCondition condition = new FieldCondition();
		condition.setOperator(Operator.EQUALS);
		condition.setField(field(type, column));
		return condition.getSQL();
	}

	@Test
	public void aDefinitionMergedWithAFragmentWithoutFrom() throws Exception
	{
		ShippedMapping.open(folder.getRoot());
		Mitglied anna = mitglied("Anna", "Huber", null);
		anna.getOrt().setValue("Hof");
		Export export = new Export("adressen");
		export.addField(condition(export, "ORT", null, null).getField());
		// ORT is added before export() adds NACHNAME, yet Nachname comes first, so the column
		// order follows the definition and not the order in which fields were added.
		assertEquals("\"Nachname\";\"Ort\"\r\n\"Huber\";\"Hof\"\r\n", export(export, "NACHNAME", anna));
	}

	@Test
	public void exportWritesTheChosenFieldsOfTheMatchingMembers() throws Exception
	{
		EntityManager em = ShippedMapping.open(folder.getRoot());
		Status aktiv = status("Aktiv");
		Date geburtsdatum = new GregorianCalendar(1990, 4, 10).getTime();
		Mitglied anna = mitglied("Anna", "Huber", aktiv);
		anna.getGeschlecht().setValue(Geschlecht.WEIBLICH);
		anna.getGeburtsdatum().setValue(geburtsdatum);
		Mitglied berta = mitglied("Berta", "Brandt", aktiv);
		// The deleted member is stored but must not appear in the export.
		berta.setDeleted(true);
		em.startTransaction();
		em.store(anna);
		em.store(mitglied("Bernd", "Maier", aktiv));
		em.store(berta);
		em.store(mitglied("Carl", "Huber", status("Passiv")));

		// the active members named Huber or with a first name beginning with Be, without e-mail
		Export export = new Export("mitglieder");
		export.getName().setValue("Aktive");
		// Every field except EMAIL is added, which gives the five header columns.
		for(Field f : export.getAllFields())
		{
			if(!f.getDefinitionID().equals("EMAIL"))
			{
				export.addField(f);
			}
		}
		// IN with the id of the Aktiv status drops Carl, who is passive.
		export.getCondition().add(condition(export, "STATUS", Operator.IN, aktiv.getId().toString()));
		OrCondition or = new OrCondition();
		or.add(condition(export, "NACHNAME", Operator.EQUALS, "Huber"));
		or.add(condition(export, "VORNAME", Operator.BEGINS_WITH, "Be"));
		// The OR group is one more condition beside the status test, so a row must match the
		// status and one branch: Anna by last name, Bernd by first name.
		export.getCondition().add(or);
		em.store(export);
		em.closeTransaction();

		// The definition is read back from the database, so its stored fields and conditions are
		// what the export uses.
		File file = em.getByCondition(Export.class, "", Integer.MAX_VALUE).export(false);
		String[] lines = new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\r\n");
		assertEquals("\"Vorname\";\"Nachname\";\"Geburtsdatum\";\"Geschlecht\";\"Status\"", lines[0]);
		// The expected date uses the default locale's format, the same one the export writes.
		String date = DateFormat.getDateInstance().format(geburtsdatum);
		// The rows are compared as a set because their order is not fixed; Bernd has no birth date
		// or gender, so those cells are empty quotes.
		assertEquals(new HashSet<String>(Arrays.asList(
				"\"Anna\";\"Huber\";\"" + date + "\";\"" + Geschlecht.WEIBLICH.getName() + "\";\"Aktiv\"",
				"\"Bernd\";\"Maier\";\"\";\"\";\"Aktiv\"")),
				new HashSet<String>(Arrays.asList(lines).subList(1, lines.length)));
		// One header and two rows; split drops the empty string after the final CRLF.
		assertEquals(3, lines.length);
	}
}
