package de.bramezo.util;

import java.sql.Timestamp;

/**
 * An entity that keeps the time of its last change.
 */
public interface IModifiable
{
	void setModificationTime(Timestamp time);
}
