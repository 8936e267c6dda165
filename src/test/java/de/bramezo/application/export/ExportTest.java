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
		berta.setDeleted(true);
		em.startTransaction();
		em.store(anna);
		em.store(mitglied("Bernd", "Maier", aktiv));
		em.store(berta);
		em.store(mitglied("Carl", "Huber", status("Passiv")));

		// the active members named Huber or with a first name beginning with Be, without e-mail
		Export export = new Export("mitglieder");
		export.getName().setValue("Aktive");
		for(Field f : export.getAllFields())
		{
			if(!f.getDefinitionID().equals("EMAIL"))
			{
				export.addField(f);
			}
		}
		export.getCondition().add(condition(export, "STATUS", Operator.IN, aktiv.getId().toString()));
		OrCondition or = new OrCondition();
		or.add(condition(export, "NACHNAME", Operator.EQUALS, "Huber"));
		or.add(condition(export, "VORNAME", Operator.BEGINS_WITH, "Be"));
		export.getCondition().add(or);
		em.store(export);
		em.closeTransaction();

		File file = em.getByCondition(Export.class, "", Integer.MAX_VALUE).export(false);
		String[] lines = new String(Files.readAllBytes(file.toPath()), "UTF-8").split("\r\n");
		assertEquals("\"Vorname\";\"Nachname\";\"Geburtsdatum\";\"Geschlecht\";\"Status\"", lines[0]);
		String date = DateFormat.getDateInstance().format(geburtsdatum);
		assertEquals(new HashSet<String>(Arrays.asList(
				"\"Anna\";\"Huber\";\"" + date + "\";\"" + Geschlecht.WEIBLICH.getName() + "\";\"Aktiv\"",
				"\"Bernd\";\"Maier\";\"\";\"\";\"Aktiv\"")),
				new HashSet<String>(Arrays.asList(lines).subList(1, lines.length)));
		assertEquals(3, lines.length);
	}
}
