package de.bramezo.validation;

import de.bramezo.validation.ValidationResult.ValidationResultType;

import java.util.ArrayList;
import java.util.List;

/**
 * A rule over one or more validateable objects. It attaches itself to each of them, runs again on
 * every change of any of them, and each of them shows its result. The constructor does not
 * validate; subclasses set their fields first and then call validate().
 */
public abstract class AbstractPlausibility
{
	private static final ValidationResult OK = new ValidationResult(ValidationResultType.OK, null);

	private List<ValidateableObject<?>> vobjects = new ArrayList<ValidateableObject<?>>();

	private ValidationResult result = OK;

	private String errorMessage;

	private String warningMessage;

	public AbstractPlausibility(ValidateableObject<?>[] vobjects)
	{
		for(ValidateableObject<?> vobject : vobjects)
		{
			addValidateableObject(vobject);
		}
	}

	/**
	 * Sets the result through setOk, setError or setWarning; OK needs no call.
	 */
	public abstract void doValidate();

	public ValidationResult validate()
	{
		// Starts from OK, so an earlier error does not stick when doValidate only sets errors.
		setOk();
		doValidate();
		plausibilityChecked();
		return getResult();
	}

	/**
	 * Lets every attached object tell its listeners about the new result.
	 */
	protected void plausibilityChecked()
	{
		for(ValidateableObject<?> vobject : vobjects)
		{
			((AbstractValidateableObject<?>) vobject).fireValidationPerformed();
		}
	}

	public ValidationResult getResult()
	{
		return result;
	}

	protected void setOk()
	{
		result = OK;
	}

	protected void setError()
	{
		result = new ValidationResult(ValidationResultType.ERROR, errorMessage);
	}

	protected void setWarning()
	{
		result = new ValidationResult(ValidationResultType.WARNING, warningMessage);
	}

	/**
	 * For subclasses whose failures have another severity than error or warning.
	 */
	protected void setResult(ValidationResultType type, String message)
	{
		result = new ValidationResult(type, message);
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public void setWarningMessage(String warningMessage)
	{
		this.warningMessage = warningMessage;
	}

	/**
	 * The attached objects; the first is the one checked.
	 */
	public List<ValidateableObject<?>> getVobjects()
	{
		return vobjects;
	}

	public void addValidateableObject(ValidateableObject<?> vobject)
	{
		vobjects.add(vobject);
		vobject.getPlausibilities().add(this);
	}
}
