/*
 * XML converter that stores a Status only as its id attribute. On rebuild it fetches the Status
 * with that GUID through the default entity manager. A persistence error is logged and yields
 * null, and the lookup itself may also return null.
 */
package de.bramezo.verein.ui.lehrgang;

import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.util.GUID;
import de.bramezo.verein.objects.Status;
import de.bramezo.xml.serializer.DefaultConverter;

import java.io.IOException;

import org.dom4j.Element;

class StatusConverter extends DefaultConverter
{
	private static final Log LOG = Log.getLogger(StatusConverter.class);
	
	public StatusConverter()
	{
	}
	
	public Element serialize(Element element, Object obj)
			throws IOException
	{
		Status status = (Status) obj;
		element.addAttribute("id", status.getId().toString());
		return element;
	}

	public Object rebuild(Object parent, Element element) throws IOException
	{
		Status status = null;
		String sid = element.attributeValue("id");
		EntityManager em = EntityManager.getDefaultEntityManager();
		try
		{
			em.startTransaction();
			GUID id = GUID.fromString(sid);
			status = em.getByPrimaryKey(Status.class, id);
			em.closeTransaction();
		}
		catch(PersistenceException e)
		{
			LOG.error("", e);
		}
		return status;
	}

}
