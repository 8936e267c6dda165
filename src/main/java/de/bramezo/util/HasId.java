/*
 * Lets a type expose its identifier, typed as T.
 */
package de.bramezo.util;

public interface HasId<T>
{
	T getId();
}
