/*
 * Builds the display text for a member. Null gives "---". A deleted member without a Nachname
 * gives a localized deleted text, and every other member gives getName.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.gui.renderer.AbstractMultiRenderer;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.ui.Localize;

public class MitgliedRenderer extends AbstractMultiRenderer<Mitglied>
{
    public String toString(Mitglied object)
    {
        String value = "---";
        if (object != null)
        {
            if(object.isDeleted() && object.getNachname().isNull())
            {
                value = Localize.getString("Mitglied.deleted.text");
            }
            else
            {
                value = object.getName();
            }
        }
        return value;
    }
}
