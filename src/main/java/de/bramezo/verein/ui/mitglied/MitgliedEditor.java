/*
 * Edits one Mitglied across several pages. The pages are the built-in MitgliedPage plus any pages
 * that extensions declare. setData loads the member's extensions, records the current functions 1
 * and 2 as a baseline, installs plausibility checks and locks the editor when the user has no
 * write permission. save stores the member and its extensions separately, each only when changed
 * or new. It asks for confirmation before saving a new member whose first and last name already
 * exist, and it writes a FunctionHistoryEntry for each function that changed since the baseline.
 * print fills an ODT template with keyword values and opens the result.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.application.Application;
import de.bramezo.application.keywords.KeywordReplacer;
import de.bramezo.authentication.SessionManager;
import de.bramezo.gui.SwingUtils;
import de.bramezo.lodf.Document;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.replication.Utilities;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ui.EditorPage;
import de.bramezo.trizia.ui.PrintableView;
import de.bramezo.trizia.ui.print.PrintDocument;
import de.bramezo.trizia.ui.print.PrintUtilities;
import de.bramezo.uiapplication.PersistenceTitledMultiPageEditor;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.validation.ui.ValidationUIUtilities;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.MitgliedsErweiterung;
import de.bramezo.verein.funktionen.FunctionHistoryEntry;
import de.bramezo.verein.objects.Funktion;
import de.bramezo.verein.rcp.service.UniqueMitgliedsnummerPlausibility;
import de.bramezo.verein.rcp.service.persistence.MitgliedDAO;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;

import java.awt.Desktop;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class MitgliedEditor extends PersistenceTitledMultiPageEditor<Mitglied> implements PrintableView
{
	private static final Log LOG = Log.getLogger(MitgliedEditor.class);
	public static final String ID = MitgliedEditor.class.getName();
	/**
	 * Extension point whose contributions list "page" elements, each naming an EditorPage class to
	 * instantiate.
	 */
	private static final String MITGLIEDSEDITOR_PAGE_EXT_POINT = "de.bramezo.verein.ui.MitgliedsEditorPageExtension";

	/**
	 * Set through setNew and cleared in afterSave. While true, save runs the duplicate-name check
	 * and stores the member and every extension, whether or not anything changed.
	 */
	private boolean isNew;
	
	/**
	 * Wird benötigt um festzustellen ob sich 1. Funktion geändert hat
	 */
	private Funktion letzteFunktion1Alt;

	/**
	 * Wird benötigt um festzustellen ob sich 2. Funktion geändert hat
	 */
	private Funktion letzteFunktion2Alt;

	
	public MitgliedEditor()
	{
		super();
		setTitle(Localize.getString("MitgliedEditor.title.text"));
		setHelpTitle(Localize.getString("MitgliedEditor.helptitle.text"));
		createViews();
	}

	public void setData(Mitglied data)
	{
		try
		{
			// A failure here is only logged, so the editor still opens with whatever extensions
			// the member already has.
			MitgliedDAO.getInstance().loadErweiterungen(data);
		}
		catch(Exception e)
		{
			LOG.error("", e);
		}
		super.setData(data);
		// Baselines for save, which compares them by reference with the current values.
		this.letzteFunktion1Alt = data.getFunktion1().getValue();
		this.letzteFunktion2Alt = data.getFunktion2().getValue();
		// Without a Nachname the localized default title from the constructor is kept.
		if(data.getNachname().isNotEmpty())
		{
			setTitle(data.getName());
		}
		data.addDefaultPlausibilities();
		new UniqueMitgliedsnummerPlausibility(data, Localize.getString("mitgliedsnummer.not_unique.text"));
		// Without write permission every component is disabled recursively, and nothing in this
		// class enables them again.
		if(!SessionManager.isAccessAllowed(Constants.WRITE_MITGLIED_PERMISSION))
		{
			SwingUtils.setEnabledRecursive(this, false);
		}
	}
	
	@Override
	public void cancel()
	{
		super.cancel();
		ValidationUIUtilities.reset(this);
	}

	/**
	 * MitgliedPage always comes first, followed by extension pages in the order of extensions and
	 * elements. A class that cannot be loaded or instantiated is logged and skipped, while the
	 * remaining pages are still added.
	 */
	private void createViews()
	{
		addPage(new MitgliedPage());
		List<Extension> extensions = ExtensionManager.getExtensionPoint(MITGLIEDSEDITOR_PAGE_EXT_POINT).getExtensions();
		for (Extension ext : extensions)
		{
			List<Element> pages = ext.getXml().selectElements("page");
			for (int i = 0; i < pages.size(); i++)
			{
				Element pageEl = pages.get(i);
				String classname = pageEl.getAttribute("class");
				try
				{
					// The class needs an accessible no-argument constructor, because newInstance
					// is used.
					Class<?> clazz = Class.forName(classname);
					@SuppressWarnings("unchecked")
					EditorPage<Mitglied> page = (EditorPage<Mitglied>) clazz.newInstance();
					addPage(page);
				}
				catch (Exception e)
				{
					LOG.error("", e);
				}
			}
		}
	}

	@Override
	public void afterSave() throws Exception
	{
		super.afterSave();
		Mitglied m = getData();
		ValidationUtilities.applyValidateableObjects(m);
		
		// The member's objects are applied first. Extensions are applied only when their own
		// objects changed, which matches how save chooses what to store.
		for(MitgliedsErweiterung erw:m.getErweiterungen())
		{
			if(ValidationUtilities.isChanged(erw.getValidateableObjects()))
			{
				ValidationUtilities.applyValidateableObjects(erw);
			}
		}
		setNew(false);
	}

	/**
	 * On a PersistenceException the exception is logged and the transaction rolled back. Other
	 * exceptions leave this method.
	 */
	@Override
	public void save()
	{
		EntityManager em = Application.getEntityManager();
		try
		{
			super.save();
			Mitglied m = getData();
			if(isNew)
			{
				// Single quotes are doubled so that names like O'Neil stay inside the SQL
				// literals. Deleted members are excluded from the match.
				Mitglied exm = em.getByCondition(Mitglied.class, "vorname='" + String.valueOf(m.getVorname().getValue()).replace("'", "''") + "' AND nachname='" + String.valueOf(m.getNachname().getValue()).replace("'", "''") + "' AND deleted != true", 0);
				if (exm != null)
		        {
		            int ret = JOptionPane.showConfirmDialog(MitgliedEditor.this, Localize.getString("mitglied.duplicate.text"), Localize.getString("mitglied.duplicate.title.text"), JOptionPane.YES_NO_OPTION);
		            // Only an explicit No aborts, and it returns before anything below is stored.
		            // Yes or closing the dialog continues with the save.
		            if (ret == JOptionPane.NO_OPTION)
		            {
		                return;
		            }
		        }
			}
			
			// Stays true when the member itself is not stored, in which case
			// Utilities.markAndStore is used for it instead.
			boolean markMitglied = true;
			List<ValidateableObject<?>> erweiterungenVObjects = new ArrayList<ValidateableObject<?>>();
			for(MitgliedsErweiterung erw:m.getErweiterungen())
			{
				erweiterungenVObjects.addAll(erw.getValidateableObjects());
			}
			// Extension objects are removed so that only the member's own fields decide whether it
			// is stored. Example: if only a BeitragsErweiterung field changed, tmp is unchanged,
			// so the member is not stored, the extension is stored, and markAndStore(m) runs.
			List<ValidateableObject<?>> tmp = new ArrayList<ValidateableObject<?>>(m.getValidateableObjects());
			tmp.removeAll(erweiterungenVObjects);
			if(ValidationUtilities.isChanged(tmp) || isNew)
			{
				em.store(m, Integer.MAX_VALUE);
				markMitglied = false;
			}
			for(MitgliedsErweiterung erw:m.getErweiterungen())
			{
				if(ValidationUtilities.isChanged(erw.getValidateableObjects()) || isNew)
				{
					em.store(erw, Integer.MAX_VALUE);
				}
			}
			if(markMitglied)
				Utilities.markAndStore(m);
			// The history entry starts at LetzteWahlFunktion1. Updating the baseline afterwards
			// keeps a second save from writing the entry again. Clearing the function writes no
			// entry and keeps the old baseline.
			if(letzteFunktion1Alt != m.getFunktion1().getValue() && m.getFunktion1().isNotNull())
			{
				FunctionHistoryEntry entry = new FunctionHistoryEntry();
				entry.getMitglied().setValue(getData());
				entry.getStart().setValue(m.getLetzteWahlFunktion1().getValue());
				entry.getFunktion().setValue(m.getFunktion1().getValue());
				em.store(entry, Integer.MAX_VALUE);
				ValidationUtilities.applyValidateableObjects(entry);
				this.letzteFunktion1Alt = m.getFunktion1().getValue();
			}
			if(letzteFunktion2Alt != m.getFunktion2().getValue() && m.getFunktion2().isNotNull())
			{
				FunctionHistoryEntry entry = new FunctionHistoryEntry();
				entry.getMitglied().setValue(getData());
				entry.getStart().setValue(m.getLetzteWahlFunktion2().getValue());
				entry.getFunktion().setValue(m.getFunktion2().getValue());
				em.store(entry, Integer.MAX_VALUE);
				ValidationUtilities.applyValidateableObjects(entry);
				this.letzteFunktion2Alt = m.getFunktion2().getValue();
			}
		}
		catch (PersistenceException ex)
		{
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
	
	/**
	 * A failed save, also one that save() rolled back itself, is shown to the user; the editor
	 * stays dirty.
	 */
	@Override
	protected void handleSaveException(Exception ex)
	{
		super.handleSaveException(ex);
		JOptionPane.showMessageDialog(MitgliedEditor.this, Localize.getString("save.failed.text"), Localize.getString("save.failed.title.text"), JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * The user picks a template under "documents/mitglied". Only URLs ending in "odt", in any
	 * case, are filled; any other choice does nothing. Every error is only logged.
	 */
	public void print()
	{
		try
		{
			PrintDocument pdoc = PrintUtilities.selectPrintableDocument("documents/mitglied");
			File file = null;
			if(pdoc != null)
			{
				if(pdoc.getUrl().toString().toLowerCase().endsWith("odt"))
				{
					InputStream in = pdoc.getUrl().openStream();
					Document doc = Document.open(in);
					in.close();
					KeywordReplacer kr = de.bramezo.verein.KeywordReplacer.getInstance();
					kr.setData("verein", de.bramezo.verein.ui.Utilities.getVerein());
					// Markers of the form ##key** lose two characters at each end, so "##ort**" is
					// looked up as "ort".
					List<String> keywords = doc.findKeyWords("##.*?\\*\\*");
					for(int i=0;i<keywords.size();i++)
					{
						String keyword = keywords.get(i);
						String key = keyword.substring(2, keyword.length() - 2);
						String value = kr.replace(key, getData());
						// Pattern.quote makes the marker match literally, even though it contains
						// regex characters such as "*" and "$".
						doc.replaceText(Pattern.quote(keyword), value);
					}
					keywords = doc.findKeyWords("\\$\\{.*?\\}");
					for(int i=0;i<keywords.size();i++)
					{
						String keyword = keywords.get(i);
						// Markers of the form ${key} lose "${" and "}", so "${ort}" is looked up
						// as "ort".
						String key = keyword.substring(2, keyword.length() - 1);
						String value = kr.replace(key, getData());
						doc.replaceText(Pattern.quote(keyword), value);
					}
					// The filled document is written to a new temporary file and opened with the
					// desktop's default application for .odt files.
					File target = File.createTempFile("tmp", ".odt");
					doc.save(target);
					doc.close();
					file = target;
					Desktop.getDesktop().open(file);
				}
			}
		}
		catch (Exception e)
		{
			LOG.error("", e);
		}
		
	}

	public boolean isPrintable()
	{
		return true;
	}
	
	public void setNew(boolean b)
	{
		this.isNew = b;
	}
}
