/*
 * Manages the contribution types (BeitragsArt) shown in a single-selection modifiable list. The
 * first activate call builds the list, loads the types not flagged deleted and routes the list's
 * ADD, REMOVE and EDIT commands to dialog-based handlers. Each handler records the type it touched
 * in modifiedBeitragsArt. save writes those types in one transaction and, for each one, sets
 * prenotification as needed on the direct debit of every member with that type who has neither
 * left nor died, then applies the bound values. A failure or cancel resets those values instead,
 * and users without the banking edit permission get a disabled list.
 */
package de.bramezo.verein.ui.banking;

import de.bramezo.authentication.SessionManager;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.SwingUtils;
import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.replication.Utilities;
import de.bramezo.trizia.ui.configuration.AbstractConfigurationPage;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.validation.objects.VList;
import de.bramezo.validation.ui.VModifiableList;
import de.bramezo.verein.Constants;
import de.bramezo.verein.banking.BeitragsArt;
import de.bramezo.verein.banking.BeitragsErweiterung;
import de.bramezo.verein.ui.Localize;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class BeitragsArtConfigurationPage extends AbstractConfigurationPage
{
	private static final Log LOG = Log.getLogger(BeitragsArtConfigurationPage.class);
	/**
	 * Holds every type added, edited or soft-deleted since the page was built; a type edited twice
	 * appears twice and is stored twice by save.
	 */
	private List<BeitragsArt> modifiedBeitragsArt = new ArrayList<>();
	private VModifiableList<BeitragsArt> beitragsarten;

	public void save()
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			for(int i=0; i<modifiedBeitragsArt.size(); i++)
			{
				BeitragsArt ba = modifiedBeitragsArt.get(i);
				List<BeitragsErweiterung> list = findBeitragsErweiterungen(ba);
				// Walks backwards so list.remove(x) never shifts an index still to be visited; the
				// list ends empty.
				for(int x=list.size()-1; x>=0; x--)
				{
					// Fetches each extension with getDeep before touching its Lastschrift.
					BeitragsErweiterung berw = em.getDeep(list.get(x), Integer.MAX_VALUE);
					// Every matching member's direct debit gets prenotificationNeeded set to true
					// and applied before the extension is stored.
					berw.getLastschrift().getPrenotificationNeeded().setValue(true);
					berw.getLastschrift().getPrenotificationNeeded().apply(true);
					em.store(berw, Integer.MAX_VALUE);
					// After its extension is stored, the member is also handed to the replication
					// utilities' markAndStore.
					Utilities.markAndStore(berw.getMitglied());
					list.remove(x);
				}
				em.store(ba, Integer.MAX_VALUE);
			}
			em.closeTransaction();
			// Bound values are applied only after the commit has succeeded.
			for(int i=0; i<modifiedBeitragsArt.size(); i++)
			{
				ValidationUtilities.applyValidateableObjects(modifiedBeitragsArt.get(i));
			}
		}
		catch(Exception ex)
		{
			LOG.error("", ex);
			// Resets every modified type before the rollback, so dialog edits are discarded along
			// with the failed write.
			for(int i=0; i<modifiedBeitragsArt.size(); i++)
			{
				ValidationUtilities.resetValidateableObjects(modifiedBeitragsArt.get(i));
			}
			try
			{
				em.rollbackTransaction();
			}
			catch (PersistenceException e)
			{
				LOG.error("", e);
			}
			JOptionPane.showMessageDialog(this, Localize.getString("save.failed.text"), Localize.getString("BeitragsArtConfigurationPage.name"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns the extensions whose beitragsart equals ba and whose member, reached through the
	 * mitglied path at depth 1, has austrittsdatum and verstorbenAm both null; these three
	 * conditions share one group. The method opens and closes its own transaction, here inside the
	 * transaction of save.
	 */
	private List<BeitragsErweiterung> findBeitragsErweiterungen(BeitragsArt ba) throws PersistenceException
	{
		EntityManager em = EntityManager.getDefaultEntityManager();
		em.startTransaction();
		ComplexCondition complexQuery = new ComplexCondition(em, BeitragsErweiterung.class);
		complexQuery.setPaths(new String[] { "mitglied" });
		complexQuery.setDepth(1);
		ConditionGroup cgroup = new ConditionGroup();
		Condition con = new Condition(null, "beitragsart", Operator.EQUALS, ba);
		cgroup.addCondition(con);
		con = new Condition("mitglied", "austrittsdatum", Operator.IS_NULL, "");
		cgroup.addCondition(con);
		con = new Condition("mitglied", "verstorbenAm", Operator.IS_NULL, "");
		cgroup.addCondition(con);
		complexQuery.setConditions(cgroup);
		List<BeitragsErweiterung> berws = em.getByComplexCondition(complexQuery);
		em.closeTransaction();
		return berws;
	}

	/**
	 * Builds and loads only while beitragsarten is null, so the listener below is registered
	 * exactly once.
	 */
	public void activate()
	{
		if(beitragsarten == null)
		{
			createViews();
			EntityManager em = EntityManager.getDefaultEntityManager();
			try
			{
				em.startTransaction();
				// An empty condition string loads every BeitragsArt; filterDeleted then drops the
				// ones flagged deleted, such as those removed through removeBeitragsArt.
				List<BeitragsArt> list = em.getByConditionAsList(BeitragsArt.class, "", Integer.MAX_VALUE);
				de.bramezo.util.Utilities.filterDeleted(list);
				VList<BeitragsArt> vlist = new VList<BeitragsArt>();
				vlist.setValue(list);
				beitragsarten.setValidateableObject(vlist);
				// Single selection makes getSelectedItem refer to one type for edit and remove.
				beitragsarten.setSingleSelection(true);
				em.closeTransaction();
			}
			catch(Exception ex)
			{
				// A load failure leaves the list unbound, but the listener below is still
				// registered.
				try
				{
					em.rollbackTransaction();
				}
				catch (PersistenceException e)
				{
					LOG.error("", e);
				}
			}
			beitragsarten.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if("ADD".equals(e.getActionCommand()))
					{
						addNewBeitragsArt();
					}
					else if("REMOVE".equals(e.getActionCommand()))
					{
						removeBeitragsArt();
					}
					else if("EDIT".equals(e.getActionCommand()))
					{
						editBeitragsArt();
					}
				}
			});
		}
	}

	@Override
	public void cancel()
	{
		super.cancel();
		for(int i=0; i<modifiedBeitragsArt.size(); i++)
		{
			ValidationUtilities.resetValidateableObjects(modifiedBeitragsArt.get(i));
		}
	}

	/**
	 * The dialog edits st in place; OK records it for save, while any other result is reset by
	 * BeitragsArtPanel.showDialog.
	 */
	protected void editBeitragsArt()
	{
		BeitragsArt st = beitragsarten.getSelectedItem();
		if(st != null)
		{
			BeitragsArtPanel up = new BeitragsArtPanel(st);
			int ret = up.showDialog(this);
			if (ret == JOptionPane.OK_OPTION)
			{
				modifiedBeitragsArt.add(st);
			}
		}
	}

	/**
	 * Removal is a soft delete: the type is flagged, recorded for save and taken out of the
	 * visible list, but the flag reaches the database only when save runs.
	 */
	protected void removeBeitragsArt()
	{
		BeitragsArt st = beitragsarten.getSelectedItem();
		if(st != null)
		{
			st.setDeleted(true);
			modifiedBeitragsArt.add(st);
			beitragsarten.getValidateableObject().remove(st);
		}
	}

	/**
	 * A new type joins the list and the save queue only if the dialog is confirmed; otherwise it
	 * is simply dropped.
	 */
	protected void addNewBeitragsArt()
	{
		BeitragsArt st = new BeitragsArt();
		BeitragsArtPanel up = new BeitragsArtPanel(st);
		int ret = up.showDialog(this);
		if (ret == JOptionPane.OK_OPTION)
		{
			modifiedBeitragsArt.add(st);
			beitragsarten.getValidateableObject().add(st);
		}
	}

	private void createViews()
	{
		setLayout(new GridLayout(1, 1));
		PartitionedPanel panel = new PartitionedPanel(2);
		add(panel);
		beitragsarten = new VModifiableList<BeitragsArt>();
		beitragsarten.setCellRenderer(new BeitragsArtRenderer());
		panel.add(beitragsarten, 1, 2, 1, 1.0, 1.0);
		// Runs after the list is added, so the recursive disable reaches it.
		if(!SessionManager.isAccessAllowed(Constants.EDIT_BANKING_PERMISSION))
		{
			SwingUtils.setEnabledRecursive(this, false);
		}
	}

	public String getHelpTitle()
	{
		return Localize.getString("BeitragsArtConfigurationPage.helptitle.text");
	}
}
