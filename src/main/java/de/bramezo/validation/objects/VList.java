/*
 * Each mutating method first snapshots the current list with copyValue and then changes the list
 * in place. It then calls valueChanged, so listeners get the old and the new list, and the
 * plausibilities run. The collector methods report no objects of the list's own. They report the
 * elements that are containers, which ValidationUtilities then walks.
 */
package de.bramezo.validation.objects;

import de.bramezo.validation.AbstractValidateableObject;
import de.bramezo.validation.ValidateableObjectContainer;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidationUtilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A list value, null until set or added to. The list operations work on the current list and fire
 * a TEMPORARY_CHANGE; apply and reset copy the list, so the applied list never changes with the
 * current one. As a container it holds the elements that are containers themselves.
 */
public class VList<T> extends AbstractValidateableObject<List<T>> implements ValidateableObjectContainer
{
	private static final long serialVersionUID = 6930768208658311795L;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public VList()
	{
		// The raw cast is needed because List<T>.class cannot be written, so the value class stays
		// plain List.
		super((Class) List.class);
	}

	@Override
	protected List<T> copyValue(List<T> value)
	{
		// The copy is shallow: the list is new, but its elements are shared, and null stays null.
		return value == null ? null : new ArrayList<T>(value);
	}

	public void add(T element)
	{
		// The snapshot is taken before the list is created, so the first add reports null as the
		// old value; the setValue below fires nothing.
		List<T> old = copyValue(getValue());
		if(getValue() == null)
		{
			setValue(new ArrayList<T>(), false);
		}
		getValue().add(element);
		valueChanged(old);
	}

	public T remove(int index)
	{
		List<T> old = copyValue(getValue());
		// On a null list or an index out of range this throws before any event is fired.
		T element = getValue().remove(index);
		valueChanged(old);
		return element;
	}

	public boolean remove(Object element)
	{
		if(getValue() == null)
		{
			return false;
		}
		List<T> old = copyValue(getValue());
		// Only the first equal element is removed, and no event fires when nothing matched.
		boolean removed = getValue().remove(element);
		if(removed)
		{
			valueChanged(old);
		}
		return removed;
	}

	public T get(int index)
	{
		return getValue().get(index);
	}

	/**
	 * 0 for null.
	 */
	public int size()
	{
		return getValue() == null ? 0 : getValue().size();
	}

	/**
	 * False for null.
	 */
	public boolean contains(Object element)
	{
		return getValue() != null && getValue().contains(element);
	}

	public void clear()
	{
		if(getValue() != null)
		{
			List<T> old = copyValue(getValue());
			getValue().clear();
			valueChanged(old);
		}
	}

	public void sort(Comparator<? super T> comparator)
	{
		if(getValue() != null)
		{
			List<T> old = copyValue(getValue());
			getValue().sort(comparator);
			valueChanged(old);
		}
	}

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
		List<ValidateableObjectContainer> containers = new ArrayList<ValidateableObjectContainer>();
		// size() counts null as empty, so an unset list yields no containers.
		for(int i = 0; i < size(); i++)
		{
			if(get(i) instanceof ValidateableObjectContainer)
			{
				containers.add((ValidateableObjectContainer) get(i));
			}
		}
		return containers;
	}
}
