package de.bramezo.trizia.ui;

/**
 * Told by WorkbenchEditor.setDirty each time the editor's dirty flag is set.
 */
public interface DirtyStateListener
{
	void dirtyStateChanged();
}
