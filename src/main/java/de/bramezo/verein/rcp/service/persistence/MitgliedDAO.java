/*
 * Fills a Mitglied's extension list with one object for each class listed in erweiterung elements
 * at the Mitglied extension point. loadErweiterungen resolves each class name and searches the
 * current list by exact class. On a miss it asks the default EntityManager for a row tied to this
 * member by mitglied_id, and as a last resort instantiates the class and links it to the member.
 * Exceptions from reflection or persistence pass straight to the caller, leaving entries already
 * appended in the list.
 */
package de.bramezo.verein.rcp.service.persistence;

import de.bramezo.opa.EntityManager;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ExtensionPoint;
import de.bramezo.verein.Constants;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.MitgliedsErweiterung;

import java.util.List;

public class MitgliedDAO
{
    /**
     * Created eagerly, never reassigned, and stateless apart from itself, so one object serves all
     * callers.
     */
    private static MitgliedDAO instance = new MitgliedDAO();

    public static MitgliedDAO getInstance()
    {
        return instance;
    }

    private MitgliedDAO()
    {

    }

    /**
     * Gives the Mitglied one extension per class registered under "de.bramezo.verein.mitglied". It
     * reuses an entry already in its list, else loads one by mitglied_id, else creates a new one.
     * Nothing happens if the extension point is absent.
     */
    public void loadErweiterungen(Mitglied m) throws Exception
    {
        ExtensionPoint epoint = ExtensionManager.getExtensionPoint(Constants.MITGLIED_EXT_POINT);

        List<MitgliedsErweiterung> erweiterungen = m.getErweiterungen();
        if(epoint != null)
        {
            List<Extension> extensions = epoint.getExtensions();
            for(Extension ext : extensions)
            {
                List<Element> elements = ext.getXml().selectElements("erweiterung");
                for(Element el : elements)
                {
                    Class<?> clazz = Class.forName(el.getAttribute("class"));
                    MitgliedsErweiterung erweiterung = null;
                    // An entry matches only if its runtime class equals the configured class.
                    // Earlier iterations append what they resolve, so the same class listed in two
                    // extensions yields a single object.
                    for(int i = 0; i < erweiterungen.size(); i++)
                    {
                        MitgliedsErweiterung erw = erweiterungen.get(i);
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
                        // Selects the stored object whose mitglied_id equals this member's id. A
                        // configured class that is not a MitgliedsErweiterung fails here or at the
                        // later cast.
                        erweiterung = (MitgliedsErweiterung) em.getByCondition(clazz, "mitglied_id='" + m.getId() + "'", Integer.MAX_VALUE);
                        em.closeTransaction();
                        if(erweiterung != null)
                        {
                            erweiterungen.add(erweiterung);
                        }
                    }
                    if(erweiterung == null)
                    {
                        // Needs a no-argument constructor. setMitglied connects the new, unsaved
                        // object to the member before it is appended.
                        erweiterung = (MitgliedsErweiterung) clazz.newInstance();
                        erweiterung.setMitglied(m);
                        erweiterungen.add(erweiterung);


                    }
                }
            }
        }
    }
}
