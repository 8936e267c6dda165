package de.bramezo.validation;

import de.bramezo.util.AttributeChangeEvent;
import de.bramezo.util.AttributeChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Keeps the current value and the last applied one. Both are serialized, so isChanged survives a
 * remote call; listeners and plausibilities are transient and created lazily. Equality is
 * identity on purpose (callers remove objects from lists by identity).
 */
public abstract class AbstractValidateableObject<T> implements ValidateableObject<T>
{
	private static final long serialVersionUID = -4419315069466317716L;

	private T value;

	private T original;

	/**
	 * The value type, lost to erasure otherwise.
	 */
	private Class<T> valueClass;

	private transient List<AttributeChangeListener> attributeChangeListeners;

	private transient List<ValidationListener> validationListeners;

	private transient List<AbstractPlausibility> plausibilities;

	protected AbstractValidateableObject(Class<T> valueClass)
	{
		this.valueClass = valueClass;
	}

	@Override
	public T getValue()
	{
		return value;
	}

	@Override
	public void setValue(T value)
	{
		setValue(value, true);
	}

	@Override
	public void setValue(T value, boolean fire)
	{
		// An equal value must not fire: the date and time fields write back what they just read,
		// and an event would start that loop again.
		if(Objects.equals(this.value, value))
		{
			return;
		}
		T old = this.value;
		this.value = value;
		if(fire)
		{
			valueChanged(old);
		}
	}

	/**
	 * Fires a TEMPORARY_CHANGE from old to the current value and runs the plausibilities. For
	 * subclasses that change the value in place.
	 */
	protected void valueChanged(Object old)
	{
		fireAttributeChanged(old, value, AttributeChangeEvent.Type.TEMPORARY_CHANGE);
		validate();
	}

	@Override
	public boolean isNull()
	{
		return getValue() == null;
	}

	@Override
	public boolean isNotNull()
	{
		return getValue() != null;
	}

	@Override
	public boolean isChanged()
	{
		return !Objects.equals(value, original);
	}

	@Override
	public void apply(boolean fire)
	{
		T old = original;
		original = copyValue(value);
		if(fire)
		{
			fireAttributeChanged(old, value, AttributeChangeEvent.Type.APPLY);
		}
	}

	@Override
	public void reset()
	{
		T old = value;
		value = copyValue(original);
		fireAttributeChanged(old, value, AttributeChangeEvent.Type.RESET);
		validate();
	}

	/**
	 * The copy kept by apply and given back by reset. Values that are changed in place (lists)
	 * must be copied, so the applied value never changes with the current one.
	 */
	protected T copyValue(T value)
	{
		return value;
	}

	@Override
	public void addValidationListener(ValidationListener listener)
	{
		if(validationListeners == null)
		{
			validationListeners = new ArrayList<ValidationListener>();
		}
		validationListeners.add(listener);
	}

	@Override
	public void removeValidationListener(ValidationListener listener)
	{
		if(validationListeners != null)
		{
			validationListeners.remove(listener);
		}
	}

	@Override
	public void addAttributeChangedListener(AttributeChangeListener listener)
	{
		if(attributeChangeListeners == null)
		{
			attributeChangeListeners = new ArrayList<AttributeChangeListener>();
		}
		attributeChangeListeners.add(listener);
	}

	@Override
	public void removeAttributeChangedListener(AttributeChangeListener listener)
	{
		if(attributeChangeListeners != null)
		{
			attributeChangeListeners.remove(listener);
		}
	}

	private void fireAttributeChanged(Object old, Object neu, AttributeChangeEvent.Type type)
	{
		if(attributeChangeListeners != null)
		{
			AttributeChangeEvent event = new AttributeChangeEvent(this, old, neu, type);
			// A copy, so a listener may remove itself while the event is delivered.
			for(AttributeChangeListener listener : new ArrayList<AttributeChangeListener>(attributeChangeListeners))
			{
				listener.attributeChanged(event);
			}
		}
	}

	/**
	 * Called by the plausibilities after each check.
	 */
	void fireValidationPerformed()
	{
		if(validationListeners != null)
		{
			ValidationEvent event = new ValidationEvent(this);
			for(ValidationListener listener : new ArrayList<ValidationListener>(validationListeners))
			{
				listener.validationPerformed(event);
			}
		}
	}

	private void validate()
	{
		for(AbstractPlausibility plausibility : new ArrayList<AbstractPlausibility>(getPlausibilities()))
		{
			plausibility.validate();
		}
		fireValidationPerformed();
	}

	@Override
	public ValidationResult getMostImportantValidationResult()
	{
		ValidationResult most = null;
		for(AbstractPlausibility plausibility : getPlausibilities())
		{
			ValidationResult result = plausibility.getResult();
			if(most == null || result.getType().ordinal() > most.getType().ordinal())
			{
				most = result;
			}
		}
		return most;
	}

	@Override
	public List<AbstractPlausibility> getPlausibilities()
	{
		if(plausibilities == null)
		{
			// Also after deserialization, as the list is transient.
			plausibilities = new ArrayList<AbstractPlausibility>();
			addBuiltInPlausibilities();
		}
		return plausibilities;
	}

	/**
	 * Creates the plausibilities that belong to the type itself, which come first in the list.
	 */
	protected void addBuiltInPlausibilities()
	{
	}
}
