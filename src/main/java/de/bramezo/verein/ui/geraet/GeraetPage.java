/*
 * Builds the main editing page for a Geraet. createViews lays out labelled validation fields in
 * sections of a four-column PartitionedPanel, plus two buttons for the assigned member and the
 * related Geraet. setData then binds each field to the matching value object of the Geraet and
 * sets both button texts. Autocomplete listeners call the public getter methods by name to fetch
 * distinct stored values. The buttons open searches whose result updates the Geraet's references
 * and marks the page dirty.
 */
package de.bramezo.verein.ui.geraet;

import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.SwingUtils;
import de.bramezo.log.Log;
import de.bramezo.trizia.ui.AbstractEditorPage;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.validation.ui.AutoCompleteKeyListener;
import de.bramezo.validation.ui.VDateField;
import de.bramezo.validation.ui.VDoubleField;
import de.bramezo.validation.ui.VIntegerField;
import de.bramezo.validation.ui.VTextArea;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.VMitglied;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.VGeraet;
import de.bramezo.verein.ui.Localize;
import de.bramezo.verein.ui.Utilities;
import de.bramezo.verein.ui.mitglied.MitgliedRenderer;
import de.bramezo.verein.ui.mitglied.SearchMitgliedAction;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class GeraetPage extends AbstractEditorPage<Geraet>
{
	private static final Log LOG = Log.getLogger(GeraetPage.class);
	/**
	 * The input fields stay null until createViews runs in the constructor, and they receive their
	 * values only when setData binds them.
	 */
	private VTextField bezeichnung;
	private VTextField inventarnummer;
	private VTextField typ;
	private VTextField hersteller;
	private VTextField lieferant;
	private VTextField seriennummer;
	private VTextField ablageort;
	private VTextField menge;
	private VTextField groesse;
	private VDateField beschaffung;
	private VDateField herstellungsdatum;
	private VDateField ausmusterung;
	private VIntegerField lebensdauer;
	/**
	 * These two are buttons rather than input fields. Their text shows the assigned member or
	 * related Geraet, and clicking one starts a search.
	 */
	private JButton mitglied;
	private JButton geraet;
	private VDateField ausgabedatum;
	private VDoubleField preis;
	private VDoubleField monatlich;
	private VTextArea kommentar;
	/**
	 * Holds either a web address or a local file path, which the OPEN label next to it opens.
	 */
	private VTextField datenblattURL;

	public GeraetPage()
	{
		// Must run before the listeners below, which receive the field references it assigns and
		// would otherwise get null.
		createViews();
		// The strings must match the public method names below, which supply the suggestions.
		// Renaming a method without updating the string breaks its autocomplete.
		new AutoCompleteKeyListener(bezeichnung, this, "getDeviceNames");
		new AutoCompleteKeyListener(lieferant, this,  "getLieferanten");
		new AutoCompleteKeyListener(hersteller, this, "getManufactures");
		new AutoCompleteKeyListener(ablageort, this, "getStandorte");
	}

	/**
	 * Distinct existing values, sorted, offered as suggestions. The SQL is fixed and takes no user
	 * input.
	 */
	public String[] getDeviceNames() throws RemoteException
	{
		String sql = "SELECT DISTINCT bezeichnung FROM geraet ";
		sql += " ORDER BY bezeichnung";
		return Utilities.getStrings(sql);
	}

	public String[] getManufactures() throws RemoteException
	{
		String sql = "SELECT DISTINCT hersteller FROM geraet ";
		sql += " ORDER BY hersteller";
		return Utilities.getStrings(sql);
	}

	public String[] getLieferanten() throws RemoteException
	{
		String sql = "SELECT DISTINCT lieferant FROM geraet ";
		sql += " ORDER BY lieferant";
		return Utilities.getStrings(sql);
	}
	
	/**
	 * Each of these getters follows the same pattern on one column of the geraet table. The
	 * AutoCompleteKeyListener strings in the constructor find them by their exact method names.
	 */
	public String[] getStandorte() throws RemoteException
	{
		String sql = "SELECT DISTINCT ablageort FROM geraet ";
		sql += " ORDER BY ablageort";
		return Utilities.getStrings(sql);
	}

	@Override
	public void cancel()
	{
		// Only delegates to the base page. GeraetEditor.cancel does the field, member and
		// extension resets.
		super.cancel();
	}

	@Override
	public void setData(Geraet data)
	{
		super.setData(data);
		// Each field receives the Geraet's own value object. GeraetEditor.save and cancel then
		// check and apply these same objects through getValidateableObjects.
		bezeichnung.setValidateableObject(data.getBezeichnung());
		inventarnummer.setValidateableObject(data.getInventarnummer());
		typ.setValidateableObject(data.getTyp());
		hersteller.setValidateableObject(data.getHersteller());
		herstellungsdatum.setValidateableObject(data.getHerstellungsdatum());
		lieferant.setValidateableObject(data.getLieferant());
		seriennummer.setValidateableObject(data.getSeriennummer());
		ablageort.setValidateableObject(data.getAblageort());
		menge.setValidateableObject(data.getMenge());
		groesse.setValidateableObject(data.getGroesse());
		beschaffung.setValidateableObject(data.getBeschaffung());
		ausmusterung.setValidateableObject(data.getAusmusterung());
		lebensdauer.setValidateableObject(data.getLebensdauer());
		ausgabedatum.setValidateableObject(data.getAusgabedatum());
		preis.setValidateableObject(data.getPreis());
		monatlich.setValidateableObject(data.getMonatlich());
		kommentar.setValidateableObject(data.getKommentar());
		datenblattURL.setValidateableObject(data.getDatenblattURL());
		VMitglied vmitglied = data.getMitglied();
		// Without an assigned member, the button shows a prompt text instead of a name.
		if (vmitglied.isNotNull())
		{
			mitglied.setText(new MitgliedRenderer().toString(vmitglied.getValue()));
		}
		else
		{
			mitglied.setText(Localize.getString("ausgabe.an.text"));
		}
		// Same rule as for the member: a null reference shows the localized assign prompt instead
		// of a Geraet.
		VGeraet vgeraet = data.getGeraet();
		if (vgeraet.isNotNull())
		{
			geraet.setText(new GeraetRenderer().toString(vgeraet.getValue()));
		}
		else
		{
			geraet.setText(Localize.getString("geraet.zuordnen.text"));
		}
	}

	private void selectMitglied()
	{
		// A null list means the search was cancelled, and nothing changes. Exactly one hit assigns
		// that member. Any other count, including zero or several, clears the assignment. Both
		// non-null outcomes mark the page dirty.
		List<Mitglied> list = SearchMitgliedAction.searchMitglieder(true, true);
		if (list != null)
		{
			if (list.size() == 1)
			{
				getData().getMitglied().setValue(list.get(0));
				// Here the button shows the member's getName, whereas setData formats the member
				// with MitgliedRenderer.
				mitglied.setText(list.get(0).getName());
			}
			else
			{
				mitglied.setText(Localize.getString("ausgabe.an.text"));
				getData().getMitglied().setValue(null);
			}
			setDirty(true);
		}
	}
	
	
	private void selectGeraet()
	{
		// Same convention as selectMitglied: null means the search was cancelled, exactly one hit
		// assigns it, and any other count clears the reference.
		List<Geraet> list = SearchGeraetAction.searchGeraete();
		if (list != null)
		{
			if (list.size() == 1)
			{
				Geraet zuordnung = list.get(0); 
				// A Geraet is never assigned to itself. Choosing the edited Geraet leaves the
				// assignment and text as they were, but the page is still marked dirty.
				if (!zuordnung.equals(getData())) 
				{
					getData().getGeraet().setValue(zuordnung);
					// Shows the bezeichnung value, whereas setData formats the Geraet with
					// GeraetRenderer.
					geraet.setText(list.get(0).getBezeichnung().getValue());
				}
			}
			else
			{
				geraet.setText(Localize.getString("geraet.zuordnen.text"));
				getData().getGeraet().setValue(null);
			}
			setDirty(true);
		}
	}

	private void createViews()
	{
		ValidationComponentCreator cc = new ValidationComponentCreator(this);
		// Four columns hold two label/field pairs per row.
		PartitionedPanel panel = new PartitionedPanel(4);
		add(panel);
		JLabel label;
		// General section
		panel.addSeparator(Localize.getString("geraet.identification.text"));
		label = new JLabel(Localize.getString("geraet.bezeichnung.text"));
		panel.add(label);
		bezeichnung = cc.createVTextField(15);
		panel.add(bezeichnung);
		label = new JLabel(Localize.getString("geraet.inventarnummer.text"));
		panel.add(label);
		inventarnummer = cc.createVTextField(15);
		panel.add(inventarnummer);
		label = new JLabel(Localize.getString("geraet.typ.text"));
		panel.add(label);
		typ = cc.createVTextField(15);
		panel.add(typ);
		label = new JLabel(Localize.getString("geraet.hersteller.text"));
		panel.add(label);
		hersteller = cc.createVTextField(15);
		panel.add(hersteller);
		label = new JLabel(Localize.getString("geraet.lieferant.text"));
		panel.add(label);
		lieferant = cc.createVTextField(15);
		panel.add(lieferant);
		label = new JLabel(Localize.getString("geraet.seriennummer.text"));
		panel.add(label);
		seriennummer = cc.createVTextField(15);
		panel.add(seriennummer);
		label = new JLabel(Localize.getString("geraet.ablageort.text"));
		panel.add(label);
		ablageort = cc.createVTextField(15);
		panel.add(ablageort);
		label = new JLabel(Localize.getString("geraet.menge.text"));
		panel.add(label);
		menge = cc.createVTextField(15);
		menge.setToolTipText(Localize.getString("geraet.menge.tooltip"));
		panel.add(menge);
		label = new JLabel(Localize.getString("geraet.groesse.text"));
		panel.add(label);
		groesse = cc.createVTextField(15);
		panel.add(groesse);
		label = new JLabel(Localize.getString("geraet.datenblattURL.text"));
		panel.add(label);
		datenblattURL = cc.createVTextField(15);
		label = new JLabel(Localize.getString("OPEN.text"));
		label.setForeground(Color.BLUE);
		// The open link is wrapped with the URL field so both take a single cell next to the
		// label.
		JComponent wrapper = SwingUtils.wrapComponents(datenblattURL, label);
		panel.add(wrapper);
		label.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				super.mouseClicked(e);
				URI uri = null;
				try
				{
					String text = datenblattURL.getText();
					if (text.startsWith("http"))
					{
						uri = new URI(text);
					}
					else
					{
						text = text.replace('\\', '/');
						// the path's spaces and other characters a URI cannot hold are quoted
						uri = new URI("file", "", "/" + text, null);
					}
					// The URI goes to the system's default handler. A failure is logged and the
					// page is left as it was. This covers an http text the single-argument URI
					// constructor rejects, such as one with a space, and a platform without
					// desktop support.
					Desktop.getDesktop().browse(uri);
				}
				catch (Exception e1)
				{
					LOG.error("Could not open", e1);
				}
			}
		});
		// Life-Cycle section
		panel.addSeparator(Localize.getString("geraet.lebenszyklus.text"));
		label = new JLabel(Localize.getString("geraet.beschaffung.text"));
		panel.add(label);
		beschaffung = cc.createVDateField();
		panel.add(beschaffung);
		label = new JLabel(Localize.getString("geraet.herstellungsdatum.text"));
		panel.add(label);
		herstellungsdatum = cc.createVDateField();
		panel.add(herstellungsdatum);
		label = new JLabel(Localize.getString("geraet.ausmusterung.text"));
		panel.add(label);
		ausmusterung = cc.createVDateField();
		panel.add(ausmusterung);
		label = new JLabel(Localize.getString("geraet.lebensdauer.text"));
		panel.add(label);
		lebensdauer = cc.createVIntegerField(3);
		panel.add(lebensdauer);
		label = new JLabel(Localize.getString("geraet.mitglied.text"));
		panel.add(label);
		mitglied = new JButton();
		// Both reference buttons are added with their own placement arguments, unlike the plain
		// panel.add calls for the other fields.
		panel.add(mitglied, 2, 1, 1);
		label = new JLabel(Localize.getString("geraet.ausgabedatum.text"));
		panel.add(label);
		ausgabedatum = cc.createVDateField();
		panel.add(ausgabedatum);
		label = new JLabel(Localize.getString("geraet.geraet.text"));
		panel.add(label);
		geraet = new JButton();
		panel.add(geraet, 2, 1, 1);
		// Costs
		panel.addSeparator(Localize.getString("geraet.kosten.text"));
		label = new JLabel(Localize.getString("geraet.preis.text"));
		panel.add(label);
		preis = cc.createVDoubleField(5);
		panel.add(preis);
		label = new JLabel(Localize.getString("geraet.monatlich.text"));
		panel.add(label);
		monatlich = cc.createVDoubleField(5);
		panel.add(monatlich);
		panel.addSeparator(Localize.getString("kommentar.text"));
		kommentar = cc.createVTextArea(15, 4);
		panel.add(new JScrollPane(kommentar), 1, 4, 1);
		// Listeners are attached last, after both buttons exist.
		mitglied.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				selectMitglied();
			}
		});
		geraet.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				selectGeraet();
			}
		});
	}

	@Override
	public String getTitle()
	{
		// Fixed localized text that does not depend on the data. GeraetEditor, by contrast,
		// replaces its own title with the bezeichnung.
		return Localize.getString("GeraetPage.title.text");
	}
}
