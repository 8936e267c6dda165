/*
 * Fills a Geraet's extension list from the classes registered at the Geraet extension point. For
 * each erweiterung element of each extension, loadErweiterungen loads the named class. It then
 * takes the first list entry of exactly that class, else a stored row matched by geraet_id, else a
 * fresh instance. No exception is handled here, so a bad class name, a wrong type, a persistence
 * failure or a failed instantiation aborts the loop after any earlier entries were already added.
 */
package de.bramezo.verein.rcp.service.persistence;

import de.bramezo.opa.EntityManager;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ExtensionPoint;
import de.bramezo.verein.Constants;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.geraet.GeraeteErweiterung;

import java.util.List;

public class GeraetDAO
{
    /**
     * Eager single instance with no further fields, shared by every caller of getInstance.
     */
    private static GeraetDAO instance = new GeraetDAO();

    public static GeraetDAO getInstance()
    {
        return instance;
    }

    private GeraetDAO()
    {

    }

    /**
     * Gives the Geraet one extension per class registered under "de.bramezo.verein.geraet". It
     * reuses an entry already in its list, else loads one by geraet_id, else creates a new one.
     * Nothing happens if the extension point is absent.
     */
    public void loadErweiterungen(Geraet m) throws Exception
    {
        ExtensionPoint epoint = ExtensionManager.getExtensionPoint(Constants.GERAET_EXT_POINT);

        List<GeraeteErweiterung> erweiterungen = m.getErweiterungen();
        if(epoint != null)
        {
            List<Extension> extensions = epoint.getExtensions();
            for(Extension ext : extensions)
            {
                List<Element> elements = ext.getXml().selectElements("erweiterung");
                for(Element el : elements)
                {
                    Class<?> clazz = Class.forName(el.getAttribute("class"));
                    GeraeteErweiterung erweiterung = null;
                    // Exact class equality, not instanceof. Because each resolved object is
                    // appended, repeated class names or repeated calls find the first object here
                    // and add nothing new.
                    for(int i = 0; i < erweiterungen.size(); i++)
                    {
                        GeraeteErweiterung erw = erweiterungen.get(i);
                        if(erw.getClass().equals(clazz))
                        {
                            erweiterung = erw;
                            break;
                        }
                    }
                    if(erweiterung == null)
                    {
                        EntityManager em = EntityManager.getDefaultEntityManager();
                        em.startTransaction();
                        // The condition selects rows whose geraet_id is this Geraet's id. If the
                        // class is not a GeraeteErweiterung, this cast or the one below throws.
                        erweiterung = (GeraeteErweiterung) em.getByCondition(clazz, "geraet_id='" + m.getId() + "'", Integer.MAX_VALUE);
                        em.closeTransaction();
                        if(erweiterung != null)
                        {
                            erweiterungen.add(erweiterung);
                        }
                    }
                    if(erweiterung == null)
                    {
                        // Reached only when neither the list nor the database had one. The class
                        // must offer a usable no-argument constructor, and setGeraet links the
                        // object back.
                        erweiterung = (GeraeteErweiterung) clazz.newInstance();
                        erweiterung.setGeraet(m);
                        erweiterungen.add(erweiterung);


                    }
                }
            }
        }
    }
}
