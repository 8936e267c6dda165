/*
 * Renders a Geschlecht by its name, and null as null.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.gui.renderer.AbstractMultiRenderer;
import de.bramezo.verein.objects.Geschlecht;

public class GeschlechtRenderer extends AbstractMultiRenderer<Geschlecht> {

    @Override
    public String toString(Geschlecht object) {
        if(object == null)
            return null;
        return object.getName();
    }
}
