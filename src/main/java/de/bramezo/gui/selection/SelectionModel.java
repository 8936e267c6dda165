package de.bramezo.gui.selection;

import java.util.List;

/**
 * The rows offered by a SelectionDialog; implementations are TableModels.
 */
public interface SelectionModel<T>
{
	void setData(List<T> data);
}
