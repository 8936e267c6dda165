/*
 * Editor page for a member's contribution and direct-debit data, kept in the member's
 * BeitragsErweiterung. The constructor builds the widgets once, and each setData call works with
 * them. Without banking read permission, setData disables the page with a message. Otherwise it
 * reloads the contribution types not flagged deleted into the combo box and binds every field to
 * the extension's validateable values. It then disables the widgets when edit permission is
 * missing.
 */
package de.bramezo.verein.ui.banking;

import de.bramezo.authentication.SessionManager;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.SwingUtils;
import de.bramezo.gui.renderer.NamedObjectRenderer;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.AbstractEditorPage;
import de.bramezo.uiapplication.ValidationComponentCreator;
import de.bramezo.util.Utilities;
import de.bramezo.validation.ui.VCheckBox;
import de.bramezo.validation.ui.VComboBox;
import de.bramezo.validation.ui.VDoubleField;
import de.bramezo.validation.ui.VRadioButtonGroup;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.banking.Zahlweise;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JLabel;

public class BeitragsPage extends AbstractEditorPage<Mitglied>
{
	private final static Log LOG = Log.getLogger(BeitragsPage.class);
	private VDoubleField individualBeitrag;
	private VComboBox<BeitragsArt> beitragsArt;
	private VTextField kontonummer;
	private VTextField blz;
	private VTextField kontoinhaber;
	private VTextField bankname;
	private VRadioButtonGroup<Zahlweise> zahlweise;
	private VTextField iban;
	private VTextField bic;
	private VCheckBox prenotificationNeeded;
	private VCheckBox erstinfoNeeded;

	public BeitragsPage()
	{
		setTitle(Localize.getString("BeitragsPage.title.text"));
		createViews();
	}

	@Override
	public void setData(Mitglied data)
	{
		// Runs for each member shown; the superclass gets the data before the fields are rebound.
		super.setData(data);
		if(!SessionManager.isAccessAllowed(Constants.READ_BANKING_PERMISSION))
		{
			// Without read permission no field is bound, and the editor shows the given message on
			// this page.
			getEditor().setPageEnabled(this, false, Localize.getString("banking.permission.read.missing.text"));
		}
		else
		{
			// All values bound below come from this one extension object.
			BeitragsErweiterung bme = data.getErweiterung(BeitragsErweiterung.class);
			EntityManager em = EntityManager.getDefaultEntityManager();
			try
			{
				em.startTransaction();
				// Every BeitragsArt not removed in the configuration is loaded into the combo box
				// before it binds to the member's current type.
				List<BeitragsArt> beitragsarten = em.getByConditionAsList(BeitragsArt.class, "", Integer.MAX_VALUE);
				Utilities.filterDeleted(beitragsarten);
				new ValidationComponentCreator(this);
				ValidationComponentCreator.fillComboBox(beitragsArt, beitragsarten);
				em.closeTransaction();
			}
			catch (PersistenceException e)
			{
				// A failed load is only logged; the fields are still bound below, and the combo
				// box may keep the items it held before.
				LOG.error("Unable to set Data", e);
			}
			// The same widgets serve every member, so each binding here replaces the previous
			// member's.
			beitragsArt.setValidateableObject(bme.getBeitragsArt());
			individualBeitrag.setValidateableObject(bme.getIndividualBeitrag());
			kontonummer.setValidateableObject(bme.getLastschrift().getNumber());
			blz.setValidateableObject(bme.getLastschrift().getBankCode());
			bankname.setValidateableObject(bme.getLastschrift().getBankName());
			kontoinhaber.setValidateableObject(bme.getLastschrift().getAccountOwner());
			zahlweise.setValidateableObject(bme.getZahlweise());
			iban.setValidateableObject(bme.getLastschrift().getIBAN());
			bic.setValidateableObject(bme.getLastschrift().getBIC());
			prenotificationNeeded.setValidateableObject(bme.getLastschrift().getPrenotificationNeeded());
			erstinfoNeeded.setValidateableObject(bme.getErstInfoNeeded());
			// Edit permission is checked after binding, so without it the values stay visible
			// while the whole page is disabled.
			if(!SessionManager.isAccessAllowed(Constants.EDIT_BANKING_PERMISSION))
			{
				SwingUtils.setEnabledRecursive(this, false);
			}
		}
	}

	private void createViews()
	{
		PartitionedPanel ppanel = new PartitionedPanel(4);
		setLayout(new BorderLayout());
		// Placed NORTH in a BorderLayout, the panel keeps its preferred height at the top of the
		// page instead of stretching.
		add(ppanel, BorderLayout.NORTH);
		ppanel.addSeparator(Localize.getString("beitragsdaten.text"));
		ValidationComponentCreator cc = new ValidationComponentCreator(this);
		JLabel label = new JLabel(Localize.getString("beitragsart.text"));
		ppanel.add(label);
		// Its items are filled for each member in setData, not here.
		beitragsArt = cc.createVComboBox();
		ppanel.add(beitragsArt);
		label = new JLabel(Localize.getString("zahlweise.text"));
		ppanel.add(label);
		zahlweise = cc.createVRadioButtonGroup(2);
		// The payment-mode choices come from Zahlweise.getAll once, when the page is built, and
		// are shown through NamedObjectRenderer.
		zahlweise.setRenderer(new NamedObjectRenderer());
		zahlweise.setItemList(Zahlweise.getAll());
		ppanel.add(zahlweise);
		label = new JLabel(Localize.getString("individualBeitrag.text"));
		ppanel.add(label);
		individualBeitrag = cc.createVDoubleField(5);
		ppanel.add(individualBeitrag);
		ppanel.breakRow();
		ppanel.addSeparator(Localize.getString("lastschriftdaten.text"));
		label = new JLabel(Localize.getString("iban.text"));
		ppanel.add(label);
		iban = cc.createVTextField(20);
		// IBAN and BIC are forced to upper case as they are typed.
		iban.setAlwaysUpperCase(true);
		ppanel.add(iban);
		label = new JLabel(Localize.getString("bic.text"));
		ppanel.add(label);
		bic = cc.createVTextField(20);
		bic.setAlwaysUpperCase(true);
		ppanel.add(bic);
		label = new JLabel(Localize.getString("bankname.text"));
		ppanel.add(label);
		bankname = cc.createVTextField(20);
		ppanel.add(bankname);
		label = new JLabel(Localize.getString("kontoinhaber.text"));
		ppanel.add(label);
		kontoinhaber = cc.createVTextField(20);
		ppanel.add(kontoinhaber, 2, 3, 1);
		label = new JLabel(Localize.getString("kontonummer.text"));
		kontonummer = cc.createVTextField(10);
		label = new JLabel(Localize.getString("blz.text"));
		blz = cc.createVTextField(20);
		ppanel.addSeparator(Localize.getString("sepa.erweitert.text"));
		label = new JLabel(Localize.getString("prenotification.needed.text"));
		// The tooltip is set on both the label and the checkbox, so hovering over either explains
		// the option.
		label.setToolTipText(Localize.getString("prenotification.needed.tooltip"));
		ppanel.add(label);
		prenotificationNeeded = cc.createVCheckBox();
		ppanel.add(prenotificationNeeded);
		prenotificationNeeded.setToolTipText(Localize.getString("prenotification.needed.tooltip"));
		label = new JLabel(Localize.getString("erstinfo.needed.text"));
		label.setToolTipText(Localize.getString("erstinfo.needed.tooltip"));
		ppanel.add(label);
		erstinfoNeeded = cc.createVCheckBox();
		erstinfoNeeded.setToolTipText(Localize.getString("erstinfo.needed.tooltip"));
		ppanel.add(erstinfoNeeded);
	}
}
