package de.bramezo.opa;

import java.io.File;

import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;

/**
 * An EntityManager with the mapping files of the plugins on the class path, loaded as
 * Application.createEntityManager loads them, on a new database in the given folder.
 */
public class ShippedMapping
{
	public static EntityManager open(File folder)
	{
		EntityManager em = new EntityManager("entitymanager");
		for(Extension ext : ExtensionManager.getExtensionPoint("de.bramezo.application.entitymanager").getExtensions())
		{
			em.loadConfiguration(ext.getPlugin().getResource(ext.getXml().selectSingleElement("configuration").getAttribute("file")));
		}
		em.setDbUrl("jdbc:h2:" + new File(folder, "db").getAbsolutePath());
		return em;
	}
}
