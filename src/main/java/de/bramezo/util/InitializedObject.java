package de.bramezo.util;

/**
 * An object told when it has been fully loaded.
 */
public interface InitializedObject
{
	void initialized();
}
