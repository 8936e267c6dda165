/*
 * Edits a Dienst record across several editor pages: the constructor adds a fixed DienstPage plus
 * any pages named by extensions. setData loads the Dienst's extensions, titles the editor from its
 * date and start time, and disables all input without write permission. save runs in one
 * entity-manager transaction, writing only what changed, and afterwards applies the pending
 * changes that cancel would otherwise reset. closed releases the object lock for the record, and
 * print fills an ODT template's placeholders and opens the result.
 */
package de.bramezo.verein.ui.dienst;

import de.bramezo.application.Application;
import de.bramezo.application.keywords.KeywordReplacer;
import de.bramezo.authentication.SessionManager;
import de.bramezo.gui.SwingUtils;
import de.bramezo.lodf.Document;
import de.bramezo.log.Log;
import de.bramezo.opa.ConfigurationException;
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
import de.bramezo.util.Time;
import de.bramezo.util.rcp.ObjectLock;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.validation.ui.ValidationUIUtilities;
import de.bramezo.verein.dienst.Dienst;
import de.bramezo.verein.dienst.DienstErweiterung;
import de.bramezo.verein.rcp.service.persistence.DienstDAO;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;

import java.awt.Desktop;
import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class DienstEditor extends PersistenceTitledMultiPageEditor<Dienst> implements PrintableView
{
	private static final Log LOG = Log.getLogger(DienstEditor.class);
	public static final String ID = DienstEditor.class.getName();
	/**
	 * Extensions at this point list page elements whose class attribute names an editor page to
	 * create by reflection in createViews.
	 */
	private static final String DIENST_EDITOR_PAGE_EXT_POINT = "de.bramezo.verein.ui.dienst.DienstEditorPageExtension";
	
	public DienstEditor()
	{
		createViews();
		setTitle(Localize.getString("DienstEditor.title.text"));
		setHelpTitle(Localize.getString("DienstEditor.helptitle.text"));
	}
	
	public void setData(Dienst data)
	{
		try
		{
			// Extensions are loaded before the data reaches the base editor; if loading fails, the
			// error is only logged and editing goes on.
			DienstDAO.getInstance().loadErweiterungen(data);
		} catch (Exception e)
		{
			LOG.error("", e);
		}
		super.setData(data);
		// Without a date the title stays the localized default set in the constructor. With a
		// start time, the format switches from date-only to medium date plus short time, and
		// Beginn's hour and minute are copied onto a fresh Date built from the stored date.
		if(data.getDatum().isNotNull())
		{
			DateFormat df = DateFormat.getDateInstance();
			Date 	date = new Date(data.getDatum().getValue().getTime());
			if(data.getBeginn().isNotNull())
			{
				df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
				date.setHours(data.getBeginn().getValue().getHour());
				date.setMinutes(data.getBeginn().getValue().getMin());
			}
			setTitle(df.format(date));
		}
		data.addDefaultPlausibilities();
		// Missing write permission disables every component recursively, leaving the editor
		// read-only.
		if(!SessionManager.isAccessAllowed(Constants.WRITE_DIENST_PERMISSION))
		{
			SwingUtils.setEnabledRecursive(this, false);
		}
	}
	
	public void closed()
	{
		super.closed();
		try
		{
			// The lock is identified by the entity manager's cache key for the current data; on
			// ConfigurationException the failure is logged and the lock is not released.
			String lockedObject = EntityManager.getDefaultEntityManager().getCacheKey(getData());
			ObjectLock.getInstance().unlock(lockedObject, true);
		}
		catch(ConfigurationException e)
		{
			LOG.error("Unable to unlock Mitglied", e);
		}
	}

	private void createViews()
	{
		addPage(new DienstPage());
		List<Extension> extensions = ExtensionManager.getExtensionPoint(DIENST_EDITOR_PAGE_EXT_POINT).getExtensions();
		for(Extension ext : extensions)
		{
			List<Element> pages = ext.getXml().selectElements("page");
			// Each class must have a no-argument constructor and yield an EditorPage; a missing or
			// wrong class is logged and skipped, and the remaining pages are still added.
			for(int i = 0; i < pages.size(); i++)
			{
				Element pageEl = pages.get(i);
				String classname = pageEl.getAttribute("class");
				try
				{
					Class<?> clazz = Class.forName(classname);
					EditorPage<Dienst> page = (EditorPage<Dienst>) clazz.newInstance();
					addPage(page);
				}
				catch (Exception e)
				{
					LOG.error("", e);
				}
			}
		}
	}
	

	public void cancel()
	{
		super.cancel();
		ValidationUIUtilities.reset(this);
		Dienst dienst = getData();
		// The four collections are reset separately from the validateable fields; extensions are
		// reset only when they hold changes.
		dienst.getDienstart().reset();
		dienst.getTeilnehmer().reset();
		dienst.getGeraete().reset();
		dienst.getZielgruppe().reset();
		for(DienstErweiterung erw : dienst.getErweiterungen())
		{
			if(ValidationUtilities.isChanged(erw.getValidateableObjects()))
			{
				ValidationUtilities.resetValidateableObjects(erw);
			}
		}
	}
	
	
	
	public void save()
	{
		EntityManager em = Application.getEntityManager();
		try
		{
			em.startTransaction();
			super.save();
			Dienst dienst = getData();
			// When neither the Dienst's fields nor any of its four collections changed, it is not
			// stored but marked via markAndStore after the extensions are written.
			boolean markDienst = true;
			if(ValidationUtilities.isChanged(dienst.getValidateableObjects()) ||
				dienst.getDienstart().isChanged() ||
				dienst.getTeilnehmer().isChanged() ||
				dienst.getGeraete().isChanged() ||
				dienst.getZielgruppe().isChanged()
			)
			{
				em.store(dienst, Integer.MAX_VALUE);
				markDienst = false;
			}
			
			for(DienstErweiterung erw : dienst.getErweiterungen())
			{
				// An extension is written when it has changes or is not yet persisted, so new
				// extensions are saved even if untouched.
				if(ValidationUtilities.isChanged(erw.getValidateableObjects())
						|| !em.exists(erw))
				{
					em.store(erw, Integer.MAX_VALUE);
				}
			}
			if(markDienst)
			{
				Utilities.markAndStore(dienst);
			}
			// Changes are applied only after the transaction closes; a PersistenceException skips
			// them, rolls back and leaves the dirty flag set.
			em.closeTransaction();
			setDirty(false);
			ValidationUIUtilities.apply(this);
			dienst.getDienstart().apply(true);
			dienst.getTeilnehmer().apply(true);
			dienst.getGeraete().apply(true);
			dienst.getZielgruppe().apply(true);
			for(DienstErweiterung erw : dienst.getErweiterungen())
			{
				if(ValidationUtilities.isChanged(erw.getValidateableObjects()))
				{
					ValidationUtilities.applyValidateableObjects(erw);
				}
			}
		}
		catch(PersistenceException ex)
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

	public void print()
	{
		try
		{
			PrintDocument pdoc = PrintUtilities.selectPrintableDocument("documents/dienst");
			File file = null;
			if(pdoc != null)
			{
				// Only templates whose URL ends in "odt", ignoring case, are filled; any other
				// selection does nothing.
				if(pdoc.getUrl().toString().toLowerCase().endsWith("odt"))
				{
					InputStream in = pdoc.getUrl().openStream();
					Document doc = Document.open(in);
					in.close();
					// For a placeholder such as "##name**", substring(2, length - 2) yields
					// "name", and the replacer resolves it against the Dienst.
					List<String> keywords = doc.findKeyWords("##.*?\\*\\*");
					KeywordReplacer kr = de.bramezo.verein.KeywordReplacer.getInstance();
					kr.setData("verein", de.bramezo.verein.ui.Utilities.getVerein());
					for(int i = 0; i < keywords.size(); i++)
					{
						String keyword = keywords.get(i);
						String key = keyword.substring(2, keyword.length() - 2);
						String value = kr.replace(key, getData());
						doc.replaceText(Pattern.quote(keyword), value);
					}
					// For "${ort}", substring(2, length - 1) yields "ort"; Pattern.quote makes
					// replaceText match the marker characters literally.
					keywords = doc.findKeyWords("\\$\\{.*?\\}");
					for(int i = 0; i < keywords.size(); i++)
					{
						String keyword = keywords.get(i);
						String key = keyword.substring(2, keyword.length() - 1);
						String value = kr.replace(key, getData());
						doc.replaceText(Pattern.quote(keyword), value);
					}
					// The filled document goes to a temporary file, which is opened with the
					// desktop's default application.
					File target = File.createTempFile("tmp", ".odt");
					doc.save(target);
					doc.close();
					file = target;
					Desktop.getDesktop().open(file);
					return;
				}
			}
		}
		catch(Exception e)
		{
			LOG.error("", e);
		}
	}

	@Override
	public boolean isPrintable()
	{
		return true;
	}
}
