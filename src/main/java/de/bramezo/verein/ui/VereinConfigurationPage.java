/*
 * Shows and edits the association record tied to the logged-in user's authentication context. The
 * first activate call builds the widgets and disables everything for users without the admin
 * permission. It then loads the Verein in a transaction and binds each text and number field to
 * one of its validateable values, while the chairman and secretary buttons show the referenced
 * member's name and open a member search. Edits stay in the bound values until save stores the
 * whole Verein and applies them, or cancel resets them. Both save and cancel depend on activate
 * having set verein first.
 */
package de.bramezo.verein.ui;

import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.User;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.SwingUtils;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.configuration.AbstractConfigurationPage;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.validation.ui.VIntegerField;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.Verein;
import de.bramezo.verein.ui.mitglied.SearchMitgliedAction;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class VereinConfigurationPage extends AbstractConfigurationPage
{
	/**
	 * Errors are logged with an empty message and the exception, so the stack trace carries all
	 * the detail.
	 */
	private static final Log LOG = Log.getLogger(VereinConfigurationPage.class);

	/**
	 * Loaded once in activate and shared by save, cancel and both button listeners; it stays null
	 * if that load fails.
	 */
	private Verein verein;
	/**
	 * Besides being the chairman button, this field marks whether createViews has run: activate
	 * only builds and loads while it is null.
	 */
	private JButton vorsitzender;
	private VTextField name;
	private JButton schriftfuehrer;
	private VTextField homepage;
	private VTextField glaeubigerID;
	private VTextField buchungsdatum;
	private VTextField kontonummer;
	private VTextField blz;
	private VTextField iban;
	private VTextField bic;
	private VTextField bankname;
	private VTextField designatedUse;
	private VIntegerField autoDeleteMonth;


	/**
	 * Stores verein with Integer.MAX_VALUE as the second argument, the same value used when
	 * loading it. The bound values are applied only after the transaction closes, so a failed
	 * commit leaves the edits pending in the fields. Any exception is logged and rolled back, then
	 * reported in an error dialog titled with the page name.
	 */
	public void save()
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			em.store(verein, Integer.MAX_VALUE);
			em.closeTransaction();
			ValidationUtilities.applyValidateableObjects(verein);
		}
		catch(Exception ex)
		{
			LOG.error("", ex);
			try
			{
				// A failing rollback is only logged; the dialog below is shown either way.
				em.rollbackTransaction();
			}
			catch (PersistenceException e)
			{
				LOG.error("", e);
			}
			JOptionPane.showMessageDialog(this, Localize.getString("save.failed.text"), Localize.getString("VereinConfigurationPage.name"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Does its work only on the first call; later activations keep the widgets, the bindings and
	 * any unsaved edits.
	 */
	public void activate()
	{
		if(vorsitzender == null)
		{
			createViews();
			// The check runs after createViews so every child component exists to be disabled; the
			// fields are still bound below, so users without admin permission see the values
			// read-only.
			if(!SessionManager.isAccessAllowed(de.bramezo.authentication.Constants.ADMIN_PERMISSION))
			{
				SwingUtils.setEnabledRecursive(this, false);
			}
			EntityManager em = EntityManager.getDefaultEntityManager();
			try
			{
				em.startTransaction();
				// getVerein opens and closes its own transaction while this one is open.
				verein = getVerein();
				bankname.setValidateableObject(verein.getAccount().getBankName());
				bic.setValidateableObject(verein.getAccount().getBIC());
				iban.setValidateableObject(verein.getAccount().getIBAN());
				blz.setValidateableObject(verein.getAccount().getBankCode());
				kontonummer.setValidateableObject(verein.getAccount().getNumber());
				buchungsdatum.setValidateableObject(verein.getBuchungsdatum());
				glaeubigerID.setValidateableObject(verein.getGlaeubigerID());
				homepage.setValidateableObject(verein.getHomepage());
				name.setValidateableObject(verein.getName());
				designatedUse.setValidateableObject(verein.getDesignatedUse());
				// Without a chairman, the button keeps the select caption it got in createViews.
				if(verein.getVorsitzender().isNotNull())
				{
					vorsitzender.setText(verein.getVorsitzender().getValue().getName());
				}
				if(verein.getSchriftfuehrer().isNotNull())
				{
					schriftfuehrer.setText(verein.getSchriftfuehrer().getValue().getName());
				}
				autoDeleteMonth.setValidateableObject(verein.getAutoDeleteMonth());
				em.closeTransaction();
			}
			catch(Exception ex)
			{
				// On failure nothing is shown to the user: bindings after the failing step stay
				// unset, and verein may still be null.
				try
				{
					LOG.error("", ex);
					em.rollbackTransaction();
				}
				catch (PersistenceException e)
				{
					LOG.error("", e);
				}
			}
		}
	}

	/**
	 * Finds the Verein whose authenticationContext_id equals the current session user's context
	 * id, which is built into the condition string. It adds the default plausibilities before
	 * returning the record, and each call starts and closes its own transaction.
	 */
	private Verein getVerein() throws PersistenceException
	{
		Verein verein = null;
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		User user = SessionManager.getInstance().getUser();
		verein = em.getByCondition(Verein.class, "authenticationContext_id='" + user.getContext().getId() + "'", Integer.MAX_VALUE);
		verein.addDefaultPlausibilities();
		em.closeTransaction();
		return verein;
	}

	@Override
	public void cancel()
	{
		super.cancel();
		// Member picks made through the buttons go into verein's validateable references, so this
		// reset covers them along with typed edits.
		ValidationUtilities.resetValidateableObjects(verein);
	}

	private void createViews()
	{
		// A 1x1 grid makes the single PartitionedPanel fill the whole page.
		setLayout(new GridLayout(1,1));
		PartitionedPanel panel = new PartitionedPanel(2);
		add(panel);
		JLabel label = new JLabel(Localize.getString("name.text"));
		panel.add(label);
		name = new VTextField(20);
		panel.add(name);
		label = new JLabel(Localize.getString("vorsitzender.text"));
		panel.add(label);
		vorsitzender = new JButton(Localize.getString("SELECT.text"));
		panel.add(vorsitzender);
		label = new JLabel(Localize.getString("schriftfuehrer.text"));
		panel.add(label);
		schriftfuehrer = new JButton(Localize.getString("SELECT.text"));
		panel.add(schriftfuehrer);
		label = new JLabel(Localize.getString("homepage.text"));
		panel.add(label);
		homepage = new VTextField(20);
		panel.add(homepage);
		panel.addSeparator(Localize.getString("banking.receiver.text"));
		label = new JLabel(Localize.getString("glaeubigerID.text"));
		panel.add(label);
		glaeubigerID = new VTextField(20);
		panel.add(glaeubigerID);
		label = new JLabel(Localize.getString("buchungsdatum.text"));
		panel.add(label);
		buchungsdatum = new VTextField(20);
		panel.add(buchungsdatum);
		label = new JLabel(Localize.getString("iban.text"));
		panel.add(label);
		iban = new VTextField(20);
		// IBAN and BIC fields force upper-case input.
		iban.setAlwaysUpperCase(true);
		panel.add(iban);
		label = new JLabel(Localize.getString("bic.text"));
		panel.add(label);
		bic = new VTextField(20);
		bic.setAlwaysUpperCase(true);
		panel.add(bic);
		label = new JLabel(Localize.getString("designatedUse.text"));
		panel.add(label);
		designatedUse = new VTextField(20);
		panel.add(designatedUse);
		label = new JLabel(Localize.getString("bankname.text"));
		panel.add(label);
		bankname = new VTextField(20);
		panel.add(bankname);
		label = new JLabel(Localize.getString("kontonummer.text"));
		kontonummer = new VTextField(20);
		label = new JLabel(Localize.getString("blz.text"));
		blz = new VTextField(20);
		// Both member buttons follow the same rule. A null search result leaves everything
		// unchanged, and exactly one chosen member becomes the reference, with its name as the
		// caption. Any other count, for example zero or two members, clears the reference and
		// restores the select caption. The change lives in verein's validateable value until save
		// stores it.
		schriftfuehrer.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				List<Mitglied> list = SearchMitgliedAction.searchMitglieder(true, true);
				if(list != null)
				{
					if(list.size() == 1)
					{
						verein.getSchriftfuehrer().setValue(list.get(0));
						schriftfuehrer.setText(list.get(0).getName());
					}
					else
					{
						schriftfuehrer.setText(Localize.getString("SELECT.text"));
						verein.getSchriftfuehrer().setValue(null);
					}
				}
			}
		});
		vorsitzender.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				List<Mitglied> list = SearchMitgliedAction.searchMitglieder(true, true);
				if(list != null)
				{
					if(list.size() == 1)
					{
						verein.getVorsitzender().setValue(list.get(0));
						vorsitzender.setText(list.get(0).getName());
					}
					else
					{
						vorsitzender.setText(Localize.getString("SELECT.text"));
						verein.getVorsitzender().setValue(null);
					}
				}
			}
		});
		label = new JLabel(Localize.getString("autoDeleteMitglieder.text"));
		panel.add(label);
		// Integer field four columns wide; activate binds it to verein's auto-delete month value.
		autoDeleteMonth = new VIntegerField(4);
		autoDeleteMonth.setToolTipText(Localize.getString("autoDeleteMitglieder.tooltip"));
		panel.add(autoDeleteMonth);
	}

	public String getHelpTitle()
	{
		return Localize.getString("VereinConfigurationPage.helptitle.text");
	}

}
