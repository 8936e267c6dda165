package de.bramezo.validation;

import de.bramezo.util.AttributeChangeListener;

import java.io.Serializable;
import java.util.List;

/**
 * A model value with a current and a last applied value, listeners and plausibilities.
 */
public interface ValidateableObject<T> extends Serializable
{
	T getValue();

	/**
	 * Same as setValue(value, true).
	 */
	void setValue(T value);

	/**
	 * Does nothing when the value equals the current one. Otherwise sets it and, if fire is true,
	 * fires a TEMPORARY_CHANGE and runs the plausibilities.
	 */
	void setValue(T value, boolean fire);

	boolean isNull();

	boolean isNotNull();

	/**
	 * True while the current value differs from the last applied one.
	 */
	boolean isChanged();

	/**
	 * Makes the current value the applied one.
	 */
	void apply(boolean fire);

	/**
	 * Brings back the last applied value.
	 */
	void reset();

	void addValidationListener(ValidationListener listener);

	void removeValidationListener(ValidationListener listener);

	void addAttributeChangedListener(AttributeChangeListener listener);

	void removeAttributeChangedListener(AttributeChangeListener listener);

	/**
	 * The result of the highest severity among the plausibilities, or null without any.
	 */
	ValidationResult getMostImportantValidationResult();

	/**
	 * The live list of attached plausibilities.
	 */
	List<AbstractPlausibility> getPlausibilities();
}
