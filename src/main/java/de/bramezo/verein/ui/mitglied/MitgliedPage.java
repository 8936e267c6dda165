/*
 * Editor page for one member. createViews builds a four-column form of labelled fields grouped
 * under titled separators, and setData binds each field to the matching validateable value of the
 * member, so edits are written into that object. The order of calls in createViews fixes the
 * layout, because each labelled field takes the next free cells of the panel. Gender and marital
 * status choices come from fixed sets, while status, group and function choices are read from
 * stored data when the page is built. A button opens AusruestungsDialog for the member currently
 * set.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.renderer.NamedObjectRenderer;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.AbstractEditorPage;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.validation.ui.VComboBox;
import de.bramezo.validation.ui.VDateField;
import de.bramezo.validation.ui.VIntegerField;
import de.bramezo.validation.ui.VTextArea;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.objects.Familienstand;
import de.bramezo.verein.objects.Funktion;
import de.bramezo.verein.objects.Geschlecht;
import de.bramezo.verein.objects.Gruppe;
import de.bramezo.verein.objects.Status;
import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The member's own fields, each bound to one validateable value of the member. The equipment
 * issued to the member is shown in AusruestungsDialog.
 */
public class MitgliedPage extends AbstractEditorPage<Mitglied>
{
	private static final Log LOG = Log.getLogger(MitgliedPage.class);

	/**
	 * The panel that labeled adds into. createViews creates it before any field helper runs.
	 */
	private PartitionedPanel panel;
	/**
	 * Shared by all field helpers and created with this page as its owner.
	 */
	private ValidationComponentCreator cc;

	/**
	 * Each field below is created once in createViews, which the constructor calls, and is rebound
	 * to another member's value in setData.
	 */
	private VTextField title;
	private VTextField vorname;
	private VTextField nachname;
	private VTextField geburtsname;
	private VComboBox<Geschlecht> geschlecht;
	private VDateField geburtsdatum;
	private VTextField geburtsort;
	private VComboBox<Familienstand> familienstand;
	private VDateField hochzeitsdatum;
	private VTextField beruf;
	private VTextField strasse;
	private VTextField zusatzadresse;
	private VTextField plz;
	private VTextField ort;
	private VTextField land;
	private VTextField telefon;
	private VTextField telefonDienstlich;
	private VTextField mobilTelefon;
	private VTextField fax;
	private VTextField faxDienstlich;
	private VTextField email;
	private VTextField mitgliedsnummer;
	private VTextField geraetenummer;
	private VComboBox<Status> status;
	private VComboBox<Gruppe> gruppe;
	private VDateField eintrittsdatum;
	private VDateField austrittsdatum;
	private VDateField uebernahme;
	private VDateField verstorbenAm;
	private VComboBox<Funktion> funktion1;
	private VDateField letzteWahlFunktion1;
	private VComboBox<Funktion> funktion2;
	private VDateField letzteWahlFunktion2;
	private VDateField klasseB;
	private VDateField klasseBE;
	private VDateField klasseC;
	private VDateField klasseC1;
	private VDateField klasseCE;
	private VDateField klasseFeuerwehr;
	private VDateField fuehrerscheinAblauf;
	private VTextField fuehrerscheinNummer;
	private VTextField fuehrerscheinBehoerde;
	private VTextField nameHeimatVerein;
	private VIntegerField anrechenbareMonate;
	private VDateField eintrittHeimatVerein;
	private VDateField austrittHeimatVerein;
	private VTextArea kommentar;

	public MitgliedPage()
	{
		setTitle(Localize.getString("MitgliedPage.title.text"));
		createViews();
	}

	@Override
	public void setData(Mitglied data)
	{
		// super.setData runs first so that getData() returns this member, which the equipment
		// button later hands to AusruestungsDialog.
		super.setData(data);
		// Rebinding lets one page be reused for another member. Each field must be paired with the
		// getter of the same name.
		title.setValidateableObject(data.getTitle());
		vorname.setValidateableObject(data.getVorname());
		nachname.setValidateableObject(data.getNachname());
		geburtsname.setValidateableObject(data.getGeburtsname());
		geschlecht.setValidateableObject(data.getGeschlecht());
		geburtsdatum.setValidateableObject(data.getGeburtsdatum());
		geburtsort.setValidateableObject(data.getGeburtsort());
		familienstand.setValidateableObject(data.getFamilienstand());
		hochzeitsdatum.setValidateableObject(data.getHochzeitsdatum());
		beruf.setValidateableObject(data.getBeruf());
		strasse.setValidateableObject(data.getStrasse());
		zusatzadresse.setValidateableObject(data.getZusatzadresse());
		plz.setValidateableObject(data.getPlz());
		ort.setValidateableObject(data.getOrt());
		land.setValidateableObject(data.getLand());
		telefon.setValidateableObject(data.getTelefon());
		telefonDienstlich.setValidateableObject(data.getTelefonDienstlich());
		mobilTelefon.setValidateableObject(data.getMobilTelefon());
		fax.setValidateableObject(data.getFax());
		faxDienstlich.setValidateableObject(data.getFaxDienstlich());
		email.setValidateableObject(data.getEmail());
		mitgliedsnummer.setValidateableObject(data.getMitgliedsnummer());
		geraetenummer.setValidateableObject(data.getGeraetenummer());
		status.setValidateableObject(data.getStatus());
		gruppe.setValidateableObject(data.getGruppe());
		eintrittsdatum.setValidateableObject(data.getEintrittsdatum());
		austrittsdatum.setValidateableObject(data.getAustrittsdatum());
		uebernahme.setValidateableObject(data.getUebernahme());
		verstorbenAm.setValidateableObject(data.getVerstorbenAm());
		funktion1.setValidateableObject(data.getFunktion1());
		letzteWahlFunktion1.setValidateableObject(data.getLetzteWahlFunktion1());
		funktion2.setValidateableObject(data.getFunktion2());
		letzteWahlFunktion2.setValidateableObject(data.getLetzteWahlFunktion2());
		klasseB.setValidateableObject(data.getKlasseB());
		klasseBE.setValidateableObject(data.getKlasseBE());
		klasseC.setValidateableObject(data.getKlasseC());
		klasseC1.setValidateableObject(data.getKlasseC1());
		klasseCE.setValidateableObject(data.getKlasseCE());
		klasseFeuerwehr.setValidateableObject(data.getKlasseFeuerwehr());
		fuehrerscheinAblauf.setValidateableObject(data.getFuehrerscheinAblauf());
		fuehrerscheinNummer.setValidateableObject(data.getFuehrerscheinNummer());
		fuehrerscheinBehoerde.setValidateableObject(data.getFuehrerscheinBehoerde());
		nameHeimatVerein.setValidateableObject(data.getNameHeimatVerein());
		anrechenbareMonate.setValidateableObject(data.getAnrechenbareMonate());
		eintrittHeimatVerein.setValidateableObject(data.getEintrittHeimatVerein());
		austrittHeimatVerein.setValidateableObject(data.getAustrittHeimatVerein());
		// A field added in createViews needs its own binding line here as well.
		kommentar.setValidateableObject(data.getKommentar());
	}

	/**
	 * Adds the label of the key and the component, which fills one cell of the four columns.
	 */
	private <C extends JComponent> C labeled(String key, C component)
	{
		// The label and the component take two consecutive cells, so two labelled fields share one
		// row of four.
		panel.add(new JLabel(Localize.getString(key)));
		panel.add(component);
		// Returning the component typed as C lets callers assign it straight to a typed field, as
		// they do with the combo boxes.
		return component;
	}

	private VTextField text(String key, int columns)
	{
		return labeled(key, cc.createVTextField(columns));
	}

	private VDateField date(String key)
	{
		return labeled(key, cc.createVDateField());
	}

	private void createViews()
	{
		// The creator and the panel must exist before the first text, date or labeled call, since
		// those helpers use both.
		cc = new ValidationComponentCreator(this);
		panel = new PartitionedPanel(4);
		add(panel);

		panel.addSeparator(Localize.getString("MitgliedPage.person.text"));
		// Each addSeparator begins a titled section. The sections follow in the order person,
		// address, contact, membership, functions, driving licence, home club and comment.
		title = text("MitgliedPage.titel.text", 10);
		geburtsname = text("MitgliedPage.geburtsname.text", 15);
		vorname = text("vorname.text", 15);
		nachname = text("nachname.text", 15);
		geschlecht = labeled("MitgliedPage.geschlecht.text", cc.createVComboBox());
		geschlecht.setRenderer(new GeschlechtRenderer());
		// Gender and marital status are filled here from getAll(). Status, group and functions are
		// filled from stored data at the end of this method.
		ValidationComponentCreator.fillComboBox(geschlecht, Geschlecht.getAll());
		familienstand = labeled("MitgliedPage.familienstand.text", cc.createVComboBox());
		familienstand.setRenderer(new NamedObjectRenderer());
		ValidationComponentCreator.fillComboBox(familienstand, Familienstand.getAll());
		geburtsdatum = date("MitgliedPage.geburtsdatum.text");
		geburtsort = text("MitgliedPage.geburtsort.text", 15);
		hochzeitsdatum = date("MitgliedPage.hochzeitsdatum.text");
		beruf = text("MitgliedPage.beruf.text", 15);

		panel.addSeparator(Localize.getString("MitgliedPage.anschrift.text"));
		strasse = text("MitgliedPage.strasse.text", 15);
		zusatzadresse = text("MitgliedPage.zusatzadresse.text", 15);
		plz = text("MitgliedPage.plz.text", 6);
		ort = text("MitgliedPage.ort.text", 15);
		land = text("MitgliedPage.land.text", 15);
		// The five address fields leave the last row half full, and breakRow closes that row
		// before the contact section starts.
		panel.breakRow();

		panel.addSeparator(Localize.getString("MitgliedPage.kontakt.text"));
		telefon = text("MitgliedPage.telefon.text", 15);
		telefonDienstlich = text("MitgliedPage.telefonDienstlich.text", 15);
		mobilTelefon = text("MitgliedPage.mobilTelefon.text", 15);
		email = text("MitgliedPage.email.text", 15);
		fax = text("MitgliedPage.fax.text", 15);
		faxDienstlich = text("MitgliedPage.faxDienstlich.text", 15);

		panel.addSeparator(Localize.getString("MitgliedPage.mitgliedschaft.text"));
		mitgliedsnummer = text("MitgliedPage.mitgliedsnummer.text", 10);
		geraetenummer = text("MitgliedPage.geraetenummer.text", 10);
		status = labeled("status.text", cc.createVComboBox());
		status.setRenderer(new StatusRenderer("---"));
		gruppe = labeled("MitgliedPage.gruppe.text", cc.createVComboBox());
		gruppe.setRenderer(new GruppenRenderer());
		eintrittsdatum = date("MitgliedPage.eintrittsdatum.text");
		austrittsdatum = date("MitgliedPage.austrittsdatum.text");
		uebernahme = date("MitgliedPage.uebernahme.text");
		verstorbenAm = date("MitgliedPage.verstorbenAm.text");
		// The button opens the dialog for whatever member getData() returns at the moment of the
		// click, so it follows later setData calls.
		JButton ausruestung = new JButton(Localize.getString("MitgliedPage.ausruestung.text"));
		ausruestung.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The page's window becomes the dialog's owner. getWindowAncestor returns null
				// while the page is not yet inside a window.
				AusruestungsDialog dlg = new AusruestungsDialog(SwingUtilities.getWindowAncestor(MitgliedPage.this));
				dlg.setMitglied(getData());
				dlg.setVisible(true);
			}
		});
		// Added through labeled so the button takes a label and a cell like the other fields.
		labeled("MitgliedPage.ausruestung.label.text", ausruestung);

		panel.addSeparator(Localize.getString("MitgliedPage.funktionen.text"));
		funktion1 = labeled("MitgliedPage.funktion1.text", cc.createVComboBox());
		funktion1.setRenderer(new FunktionRenderer());
		// Both functions share the same label key for the date of the last election, and each date
		// sits directly after its own function.
		letzteWahlFunktion1 = date("MitgliedPage.letzteWahl.text");
		funktion2 = labeled("MitgliedPage.funktion2.text", cc.createVComboBox());
		funktion2.setRenderer(new FunktionRenderer());
		letzteWahlFunktion2 = date("MitgliedPage.letzteWahl.text");

		panel.addSeparator(Localize.getString("MitgliedPage.fuehrerschein.text"));
		klasseB = date("MitgliedPage.klasseB.text");
		klasseBE = date("MitgliedPage.klasseBE.text");
		klasseC = date("MitgliedPage.klasseC.text");
		klasseC1 = date("MitgliedPage.klasseC1.text");
		klasseCE = date("MitgliedPage.klasseCE.text");
		klasseFeuerwehr = date("MitgliedPage.klasseFeuerwehr.text");
		fuehrerscheinNummer = text("MitgliedPage.fuehrerscheinNummer.text", 15);
		fuehrerscheinBehoerde = text("MitgliedPage.fuehrerscheinBehoerde.text", 15);
		// The nine licence fields fill four rows and half of a fifth, which breakRow closes.
		fuehrerscheinAblauf = date("MitgliedPage.fuehrerscheinAblauf.text");
		panel.breakRow();

		panel.addSeparator(Localize.getString("MitgliedPage.heimatverein.text"));
		nameHeimatVerein = text("MitgliedPage.nameHeimatVerein.text", 15);
		// The integer field has no helper of its own, so it goes through labeled directly.
		anrechenbareMonate = labeled("MitgliedPage.anrechenbareMonate.text", cc.createVIntegerField(4));
		eintrittHeimatVerein = date("MitgliedPage.eintrittHeimatVerein.text");
		austrittHeimatVerein = date("MitgliedPage.austrittHeimatVerein.text");

		panel.addSeparator(Localize.getString("kommentar.text"));
		kommentar = cc.createVTextArea(4, 40);
		// The comment area is added without a label and with its own placement arguments, and its
		// separator serves as its heading.
		panel.add(new JScrollPane(kommentar), 2, 4, 1);

		// The choices of the stored status, group and function lists, without deleted ones.
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			// The four combo boxes are filled within one transaction, because fillComboBox with a
			// class reads stored entities.
			em.startTransaction();
			ValidationComponentCreator.fillComboBox(status, Status.class);
			ValidationComponentCreator.fillComboBox(gruppe, Gruppe.class);
			ValidationComponentCreator.fillComboBox(funktion1, Funktion.class);
			ValidationComponentCreator.fillComboBox(funktion2, Funktion.class);
			// If the transaction cannot be closed, the rollback below is attempted as well.
			em.closeTransaction();
		}
		catch(PersistenceException e)
		{
			// A failure is logged and rolled back. The combo boxes keep whatever entries were
			// filled before it.
			LOG.error("", e);
			try
			{
				em.rollbackTransaction();
			}
			catch(PersistenceException e1)
			{
				LOG.error("", e1);
			}
		}
	}
}
