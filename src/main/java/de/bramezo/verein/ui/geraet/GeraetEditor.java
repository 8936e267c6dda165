/*
 * Multi-page editor for a Geraet. The constructor adds the built-in page and then any pages
 * declared by extensions. setData loads the device's extensions, attaches plausibility checks,
 * sets the title and disables all input for users without write permission. save writes the
 * changed Geraet and its extensions in one transaction, then applies the edited values. cancel
 * reverts them instead. print fills an ODT template chosen by the user with keyword values and
 * opens the result.
 */
package de.bramezo.verein.ui.geraet;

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
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.validation.ui.ValidationUIUtilities;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.GeraeteErweiterung;
import de.bramezo.verein.rcp.service.UniqueInventarnummerPlausibility;
import de.bramezo.verein.rcp.service.persistence.GeraetDAO;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;

import java.awt.Desktop;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

public class GeraetEditor extends PersistenceTitledMultiPageEditor<Geraet> implements PrintableView
{
	private static final Log LOG = Log.getLogger(GeraetEditor.class);
	/**
	 * Editor id that CopyGeraetAction passes to addEditor.
	 */
	public final static String ID = GeraetEditor.class.getName();
	private static final String GERAETE_EDITOR_PAGE_EXT_POINT = "de.bramezo.verein.ui.geraet.GeraeteEditorPageExtension";

	public GeraetEditor()
	{
		createViews();
		setTitle(Localize.getString("GeraetEditor.title.text"));
		setHelpTitle(Localize.getString("GeraetEditor.helptitle.text"));
	}

	@Override
	public void setData(Geraet data)
	{
		try
		{
			// Extensions are loaded before super.setData so the pages see them; a failure is
			// logged and editing goes on without them.
			GeraetDAO.getInstance().loadErweiterungen(data);
		}
		catch (Exception e)
		{
			LOG.error("", e);
		}
		super.setData(data);
		data.addDefaultPlausibilities();
		new UniqueInventarnummerPlausibility(data, Localize.getString("inventarnummer.not_unique.text"));
		// Without a Bezeichnung the localized default title set in the constructor stays.
		if (data.getBezeichnung().isNotEmpty())
		{
			setTitle(data.getBezeichnung().getValue());
		}
		// Without write permission every component is disabled, making the editor read-only.
		if (!SessionManager.isAccessAllowed(Constants.WRITE_GERAET_PERMISSION))
		{
			SwingUtils.setEnabledRecursive(this, false);
		}
	}

	private void createViews()
	{
		addPage(new GeraetPage());
		List<Extension> extensions = ExtensionManager.getExtensionPoint(GERAETE_EDITOR_PAGE_EXT_POINT).getExtensions();
		for (Extension ext : extensions)
		{
			// Each page element names a page class in its class attribute.
			List<Element> pages = ext.getXml().selectElements("page");
			for (int i = 0; i < pages.size(); i++)
			{
				Element pageEl = pages.get(i);
				String classname = pageEl.getAttribute("class");
				try
				{
					Class<?> clazz = Class.forName(classname);
					// The class needs a public no-argument constructor; a class that fails to load
					// or instantiate is logged and skipped, and the remaining pages are still
					// added.
					EditorPage<Geraet> page = (EditorPage<Geraet>) clazz.newInstance();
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
	public void cancel()
	{
		super.cancel();
		ValidationUIUtilities.reset(this);
		Geraet geraet = getData();
		// The Mitglied reference is reset separately, because save also treats it separately from
		// the validateable objects.
		geraet.getMitglied().reset();
		for (GeraeteErweiterung erw : geraet.getErweiterungen())
		{
			if (ValidationUtilities.isChanged(erw.getValidateableObjects()))
			{
				ValidationUtilities.resetValidateableObjects(erw);
			}
		}
	}

	@Override
	public void save()
	{
		EntityManager em = Application.getEntityManager();
		try
		{
			// All stores share one transaction so a failure rolls back the Geraet and its
			// extensions together.
			em.startTransaction();
			super.save();
			Geraet geraet = getData();
			// Tracks whether the Geraet still needs Utilities.markAndStore, which applies only
			// when the Geraet itself was not stored.
			boolean markGeraet = true;
			if (ValidationUtilities.isChanged(geraet.getValidateableObjects())
					|| geraet.getMitglied().isChanged())
			{
				em.store(geraet, Integer.MAX_VALUE);
				markGeraet = false;
			}
			for (GeraeteErweiterung erw : geraet.getErweiterungen())
			{
				if (ValidationUtilities.isChanged(erw.getValidateableObjects())
						|| !em.exists(erw))
				{
					em.store(erw, Integer.MAX_VALUE);
				}
			}
			if (markGeraet)
			{
				Utilities.markAndStore(geraet);
			}
			em.closeTransaction();
			// Reached only after a successful commit; on a PersistenceException the editor stays
			// dirty and the edits stay unapplied.
			setDirty(false);
			// Applying after the commit turns the saved values into the new baseline for later
			// change checks and cancel.
			ValidationUtilities.applyValidateableObjects(geraet);
			geraet.getMitglied().apply(true);
			for (GeraeteErweiterung erw : geraet.getErweiterungen())
			{
				if (ValidationUtilities.isChanged(erw.getValidateableObjects()))
				{
					ValidationUtilities.applyValidateableObjects(erw);
				}
			}
		}
		catch (PersistenceException ex)
		{
			try
			{
				LOG.error("", ex);
				em.rollbackTransaction();
			}
			catch (PersistenceException ex2)
			{
				LOG.error("", ex2);
			}
		}

	}
	
	@Override
	public void print()
	{
		try
		{
			// Returns null when nothing is chosen; then nothing happens.
			PrintDocument pdoc = PrintUtilities.selectPrintableDocument("documents/geraet");
			File file = null;
			// Only ODT templates are filled; other document types are ignored.
			if (pdoc != null && pdoc.getUrl().toString().toLowerCase().endsWith("odt"))
			{
				InputStream in = pdoc.getUrl().openStream();
				Document doc = Document.open(in);
				in.close();
				List<String> keywords = doc.findKeyWords("##.*?\\*\\*");
				KeywordReplacer kr = de.bramezo.verein.KeywordReplacer.getInstance();
				kr.setData("verein", de.bramezo.verein.ui.Utilities.getVerein());
				for (int i = 0; i < keywords.size(); i++)
				{
					String keyword = keywords.get(i);
					// Strips two characters from each end, so "##name**" gives the key "name".
					String key = keyword.substring(2, keyword.length() - 2);
					String value = kr.replace(key, getData());
					// Pattern.quote makes replaceText match the keyword literally, including its
					// special characters.
					doc.replaceText(Pattern.quote(keyword), value);
				}
				keywords = doc.findKeyWords("\\$\\{.*?\\}");
				for (int i = 0; i < keywords.size(); i++)
				{
					String keyword = keywords.get(i);
					// Strips "${" and "}", so "${name}" gives the key "name".
					String key = keyword.substring(2, keyword.length() - 1);
					String value = kr.replace(key, getData());
					doc.replaceText(Pattern.quote(keyword), value);
				}
				// The filled document goes to a temporary file, which the desktop then opens with
				// its registered application.
				File target = File.createTempFile("tmp", ".odt");
				doc.save(target);
				doc.close();
				file = target;
				Desktop.getDesktop().open(file);
			}
		}
		catch (Exception e)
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
