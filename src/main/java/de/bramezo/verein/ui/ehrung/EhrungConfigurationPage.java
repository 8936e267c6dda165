/*
 * Configuration page for maintaining the list of Ehrung entries. activate builds the view once and
 * fills the list with copies of the entries not flagged deleted. The list buttons and selection
 * changes record what must be stored in newOrChanged and removed. save then writes both lists in
 * one transaction: it stores new or edited entries and sets the deleted flag on removed ones.
 * Selecting an entry shows an EhrungEditorPanel for its name below the list.
 */
package de.bramezo.verein.ui.ehrung;

import de.bramezo.authentication.Constants;
import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.rcp.service.replication.GUIDConverter;
import de.bramezo.gui.ModifiableList;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.SwingUtils;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.configuration.AbstractConfigurationPage;
import de.bramezo.util.GUID;
import de.bramezo.util.Utilities;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.verein.ehrung.Ehrung;
import de.bramezo.verein.ui.Localize;
import de.bramezo.xml.serializer.XMLSerializer;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EhrungConfigurationPage extends AbstractConfigurationPage implements ActionListener, ListSelectionListener
{
	private static final Log LOG = Log.getLogger(EhrungConfigurationPage.class);
	private ModifiableList<Ehrung> ehrungen;

	/**
	 * Entries taken out of the list; save stores each with its deleted flag set.
	 */
	private List<Ehrung> removed = new ArrayList<Ehrung>();
	/**
	 * Entries to store on save: added ones plus every entry that gets selected, because selection
	 * opens it for editing. Selecting the same entry twice adds it twice, and save then stores it
	 * twice.
	 */
	private List<Ehrung> newOrChanged = new ArrayList<Ehrung>();

	/**
	 * Editor for the currently selected entry; null until the first selection.
	 */
	private EhrungEditorPanel editPanel;

	private PartitionedPanel contentPanel;
	/**
	 * Filler at the bottom of the panel; it is removed and added again around the editor so that
	 * the editor sits above it.
	 */
	private JComponent verticalGlue;

	@Override
	public void cancel()
	{
		super.cancel();
	}

	public void save()
	{
		// Input still held by the open editor is taken over before anything is stored.
		if (editPanel != null)
		{
			editPanel.accept();
		}
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			for (Ehrung lg : newOrChanged)
			{
				// An entry already stored in the database is updated instead of the edited copy
				Ehrung existing = em.getByPrimaryKey(Ehrung.class, Integer.MAX_VALUE, lg.getId());
				// Only the name is copied onto the stored entry. An entry not found by its id,
				// such as a new one, is stored as the copy itself.
				if (existing != null)
				{
					existing.getName().setValue(lg.getName().getValue());
					lg = existing;
				}
				ValidationUtilities.applyValidateableObjects(lg);
				em.store(lg, Integer.MAX_VALUE);
			}
			for (Ehrung ehrung : removed)
			{
				// The entry is not removed from the database; it is stored again with its deleted
				// flag set.
				ehrung.setDeleted(true);
				em.store(ehrung, Integer.MAX_VALUE);
			}
			em.closeTransaction();
		}
		catch (Exception ex)
		{
			LOG.error("Unable to save Ehrung", ex);
			try
			{
				em.rollbackTransaction();
			}
			catch (PersistenceException e)
			{
				LOG.error("", e);
			}
			// On failure the transaction is rolled back and an error dialog appears; the pending
			// lists are kept unchanged.
			JOptionPane.showMessageDialog(this, Localize.getString("save.failed.text"), Localize.getString("EhrungConfigurationPage.name"), JOptionPane.ERROR_MESSAGE);
		}
	}

	public void activate()
	{
		// The view is built only on the first activation; later calls return at once, so the list
		// is not loaded and filled twice.
		if (contentPanel != null)
		{
			return;
		}
		createViews();
		// Without admin permission every component of the page is disabled after it is built.
		if (!SessionManager.isAccessAllowed(Constants.ADMIN_PERMISSION))
		{
			SwingUtils.setEnabledRecursive(this, false);
		}
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			List<Ehrung> list = em.getByConditionAsList(Ehrung.class, "", "name", 0, Integer.MAX_VALUE);
			Utilities.filterDeleted(list);
			// The list works on copies created by serializing and rebuilding the loaded entries.
			XMLSerializer ser = new XMLSerializer(true);
			// The serializer gets a converter for GUID values so that the copies can be written
			// and rebuilt.
			ser.registerConverter(GUID.class, new GUIDConverter());
			for (Ehrung ehrung : list)
			{
				String xml = ser.serialize(ehrung);
				// Edits therefore change only the copy; save looks up the stored entry by id and
				// copies the name across.
				ehrung = (Ehrung) ser.rebuild(xml);
				ehrungen.addItem(ehrung);
			}
			em.closeTransaction();
		}
		catch (Exception ex)
		{
			LOG.error("Unable to load Ehrung", ex);
			try
			{
				em.rollbackTransaction();
			}
			catch (PersistenceException e)
			{
				LOG.error("", e);
			}
		}
	}

	private void createViews()
	{
		setLayout(new GridLayout(1, 1));
		contentPanel = new PartitionedPanel(1);
		contentPanel.setIndentSize(5);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		ehrungen = new ModifiableList<Ehrung>();
		ehrungen.setCellRenderer(new EhrungRenderer());
		contentPanel.setAnchor(GridBagConstraints.NORTH);
		contentPanel.add(ehrungen, 1, 1, 1, 1.0, 0.0);
		verticalGlue = contentPanel.addVerticalGlue();
		ehrungen.addActionListener(this);
		ehrungen.addListSelectionListener(this);
		// Only add and remove are offered on the list itself; editing happens in the panel shown
		// for the single selected entry.
		ehrungen.setEditButtonVisible(false);
		ehrungen.setSingleSelection(true);
		add(contentPanel);
	}

	public String getHelpTitle()
	{
		return Localize.getString("EhrungConfigurationPage.helptitle.text");
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == ehrungen)
		{
			if ("ADD".equals(e.getActionCommand()))
			{
				// A new entry gets a default name, is shown selected and is queued for storing.
				Ehrung ehrung = new Ehrung();
				ehrung.getName().setValue("Neue Ehrung");
				ValidationUtilities.applyValidateableObjects(ehrung);
				ehrungen.addItem(ehrung);
				ehrungen.setSelectedValue(ehrung);
				newOrChanged.add(ehrung);
			}
			else if ("REMOVE".equals(e.getActionCommand()))
			{
				for (Ehrung ehrung : ehrungen.getSelectedValuesList())
				{
					ehrungen.removeItem(ehrung);
					removed.add(ehrung);
					// A removed entry must not be stored again as new or changed.
					newOrChanged.remove(ehrung);
				}
			}
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent arg0)
	{
		if (!arg0.getValueIsAdjusting())
		{
			// The selected entry may be edited, so it is marked to be stored on save.
			Ehrung ehrung = ehrungen.getSelectedItem();
			if (ehrung != null)
			{
				newOrChanged.add(ehrung);
			}
			// The glue is taken out first and added again last, so the editor always sits between
			// the list and the glue.
			contentPanel.remove(verticalGlue);
			if (editPanel != null)
			{
				// The outgoing editor's input is accepted before the editor is discarded.
				editPanel.accept();
				contentPanel.remove(editPanel);
			}
			// With no selection only the list and the glue remain.
			if (ehrung != null)
			{
				editPanel = new EhrungEditorPanel(ehrung);
				contentPanel.add(editPanel);
			}
			verticalGlue = contentPanel.addVerticalGlue();
		}
	}
}
