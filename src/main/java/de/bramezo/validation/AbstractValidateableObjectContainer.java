package de.bramezo.validation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the model objects. Subclasses list their validateable objects and containers by
 * overriding the two collector methods; both return a new list the overrides add to.
 */
public abstract class AbstractValidateableObjectContainer implements ValidateableObjectContainer, Serializable
{
	private static final long serialVersionUID = 3419937506931371580L;

	private boolean deleted;

	@SuppressWarnings("rawtypes")
	@Override
	public List getValidateableObjects()
	{
		return ValidationUtilities.collectValidateableObjects(this);
	}

	@Override
	public List<ValidateableObject<?>> getValidateableObjectsForCollector()
	{
		return new ArrayList<ValidateableObject<?>>();
	}

	@Override
	public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
	{
		return new ArrayList<ValidateableObjectContainer>();
	}

	/**
	 * Attaches the default plausibilities of this object only; subclasses that own other
	 * containers call theirs themselves.
	 */
	public void addDefaultPlausibilities()
	{
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public void setDeleted(boolean deleted)
	{
		this.deleted = deleted;
	}

	/**
	 * Tells that a contained container was replaced by another. Nobody listens for this yet.
	 */
	protected void fireValidateableObjectContainerChanged(ValidateableObjectContainer oldContainer, ValidateableObjectContainer newContainer)
	{
	}

	/**
	 * Property names, spelled like the fields.
	 */
	public interface Properties
	{
		String DELETED = "deleted";
	}
}
