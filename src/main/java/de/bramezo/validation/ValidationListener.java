/*
 * Receives a ValidationEvent from a validateable object after its plausibilities have run.
 */
package de.bramezo.validation;

import java.util.EventListener;

public interface ValidationListener extends EventListener
{
	void validationPerformed(ValidationEvent event);
}
