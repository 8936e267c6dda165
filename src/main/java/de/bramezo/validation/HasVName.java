package de.bramezo.validation;

import de.bramezo.validation.objects.VString;

/**
 * An object with a validateable name.
 */
public interface HasVName
{
	VString getName();
}
