/*
 * The callback through which AttributeChangeEvent values reach an observer.
 */
package de.bramezo.util;

import java.util.EventListener;

public interface AttributeChangeListener extends EventListener
{
	void attributeChanged(AttributeChangeEvent event);
}
