/*
 * Base of the export filter tree. getSQL returns null here and is overridden by the AND, OR and
 * field conditions, and the AND and OR containers set or clear parent as children are added or
 * removed.
 */
package de.bramezo.application.export;

import de.bramezo.util.GUID;
import de.bramezo.validation.AbstractValidateableObjectContainer;
import de.bramezo.validation.ExcludeFromCollectingValidateables;

public abstract class AbstractCondition extends AbstractValidateableObjectContainer
{
	private GUID id = new GUID();

	public String getSQL()
	{
		return null;
	}

	@ExcludeFromCollectingValidateables
	private AbstractCondition parent;

	public void setParent(AbstractCondition condition)
	{
		this.parent = condition;
	}
}
