/*
 * Renders a test type as the plain value of its name.
 */
package de.bramezo.verein.ui.geraet;

import de.bramezo.gui.renderer.AbstractMultiRenderer;
import de.bramezo.verein.geraet.PruefungsTyp;

public class PruefungsTypRenderer extends AbstractMultiRenderer<PruefungsTyp>
{
    @Override
    public String toString(PruefungsTyp object)
    {
        return object.getName().getValue();
    }
}
