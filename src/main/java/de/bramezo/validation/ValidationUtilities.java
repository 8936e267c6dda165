package de.bramezo.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

public final class ValidationUtilities
{
	private ValidationUtilities()
	{
	}

	/**
	 * True if any of the objects was changed since it was last applied. Null counts as unchanged.
	 */
	public static boolean isChanged(List<? extends ValidateableObject<?>> vobjects)
	{
		for(int i = 0; vobjects != null && i < vobjects.size(); i++)
		{
			if(vobjects.get(i).isChanged())
			{
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static void applyValidateableObjects(ValidateableObjectContainer container)
	{
		List<ValidateableObject<?>> vobjects = container.getValidateableObjects();
		for(ValidateableObject<?> vobject : vobjects)
		{
			vobject.apply(true);
		}
	}

	@SuppressWarnings("unchecked")
	public static void resetValidateableObjects(ValidateableObjectContainer container)
	{
		List<ValidateableObject<?>> vobjects = container.getValidateableObjects();
		for(ValidateableObject<?> vobject : vobjects)
		{
			vobject.reset();
		}
	}

	/**
	 * The container's own objects, then those of its containers, depth first. Each object and
	 * container is taken once (by identity); null containers (unset references) are skipped.
	 */
	public static List<ValidateableObject<?>> collectValidateableObjects(ValidateableObjectContainer container)
	{
		List<ValidateableObject<?>> vobjects = new ArrayList<ValidateableObject<?>>();
		collect(container, vobjects, Collections.newSetFromMap(new IdentityHashMap<ValidateableObject<?>, Boolean>()),
				Collections.newSetFromMap(new IdentityHashMap<ValidateableObjectContainer, Boolean>()));
		return vobjects;
	}

	private static void collect(ValidateableObjectContainer container, List<ValidateableObject<?>> vobjects,
			Set<ValidateableObject<?>> seenObjects, Set<ValidateableObjectContainer> seenContainers)
	{
		// Two sets, as a VList is an object and a container at once.
		if(container == null || !seenContainers.add(container))
		{
			return;
		}
		for(ValidateableObject<?> vobject : container.getValidateableObjectsForCollector())
		{
			if(seenObjects.add(vobject))
			{
				vobjects.add(vobject);
			}
		}
		for(ValidateableObjectContainer child : container.getValidateableObjectContainersForCollector(true))
		{
			collect(child, vobjects, seenObjects, seenContainers);
		}
	}
}
