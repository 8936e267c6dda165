package de.bramezo.validation;

import java.util.List;

/**
 * An object made of validateable objects and of further containers.
 */
public interface ValidateableObjectContainer
{
	/**
	 * All validateable objects of this container and, recursively, of its containers. Raw, as
	 * callers assign it to lists of differently bounded element types.
	 */
	@SuppressWarnings("rawtypes")
	List getValidateableObjects();

	/**
	 * The container's own validateable objects.
	 */
	List<ValidateableObject<?>> getValidateableObjectsForCollector();

	/**
	 * The containers whose objects belong to this one.
	 */
	List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive);
}
