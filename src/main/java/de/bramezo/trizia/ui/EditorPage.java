package de.bramezo.trizia.ui;

/**
 * One page of a TitledMultiPageEditor. Implementations are JComponents, because the editor adds
 * them as such.
 */
public interface EditorPage<T>
{
	String getTitle();

	void setData(T data);

	boolean isDirty();

	void setDirty(boolean dirty);

	void beforeSave() throws Exception;

	void save() throws Exception;

	void afterSave() throws Exception;

	boolean isDataValid();

	void cancel();

	void close();
}
