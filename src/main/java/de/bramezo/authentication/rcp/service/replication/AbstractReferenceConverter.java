package de.bramezo.authentication.rcp.service.replication;

import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.replication.DataNotAvailableException;
import de.bramezo.util.GUID;
import de.bramezo.xml.serializer.DefaultConverter;

import java.io.IOException;

import org.dom4j.Element;

/**
 * An object of the class is written in full only as the document root. When nested it becomes its
 * GUID "id", which is looked up in the local database on rebuild; an object not there yet stops the
 * rebuild with a DataNotAvailableException.
 */
public abstract class AbstractReferenceConverter extends DefaultConverter
{
	private Class<?> clazz;

	public AbstractReferenceConverter(Class<?> clazz)
	{
		this.clazz = clazz;
	}

	protected abstract GUID getId(Object obj);

	@Override
	public Element serialize(Element parent, Object obj) throws IOException
	{
		// An object already written to this document gets a "__ref" back-reference instead of a
		// second copy.
		int ref = getXMLSerializer().getReference(obj);
		if(ref >= 0)
		{
			parent.addAttribute("__ref", "" + ref);
			return parent;
		}
		if(parent.getDocument().getRootElement() == parent)
		{
			super.serialize(parent, obj);
		}
		else
		{
			parent.addAttribute("id", getId(obj).toString());
		}
		return parent;
	}

	@Override
	public Object rebuild(Object parent, Element element) throws IOException
	{
		if(element.attributeValue("__ref") != null && element.attributeValue("__ref").length() > 0)
			return getXMLSerializer().getObject(element.attributeValue("__ref"));
		if(element.attributeValue("id") == null)
			return super.rebuild(parent, element);
		GUID id = GUID.fromString(element.attributeValue("id"));
		Object object = null;
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			object = em.getByPrimaryKey(clazz, Integer.MAX_VALUE, id);
			em.closeTransaction();
		}
		catch(PersistenceException e)
		{
			throw new IOException("Unable to rebuild " + clazz.getName(), e);
		}
		if(object == null)
		{
			throw new DataNotAvailableException(clazz.getName() + " noch nicht repliziert: " + id);
		}
		return object;
	}
}
