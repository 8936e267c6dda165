/*
 * Renders a Funktion as its name, or as "---" when the object is null or its name is empty.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.gui.renderer.AbstractMultiRenderer;
import de.bramezo.verein.objects.Funktion;

public class FunktionRenderer extends AbstractMultiRenderer<Funktion> {
    @Override
    public String toString(Funktion object) {
        String value = "---";
        if (object != null) {
            if(object.getName().isNotEmpty()) {
                value = object.getName().getValue();
            }
        }
        return value;
    }
}
