package de.bramezo.validation.plausibilities;

import de.bramezo.validation.AbstractPlausibility;
import de.bramezo.validation.ValidateableObject;
import de.bramezo.validation.ValidationResult.ValidationResultType;
import de.bramezo.validation.objects.VDate;

import java.util.Date;

/**
 * Checks "date type comparand", e.g. a birth date BEFORE_EQUAL now. If it does not hold, the
 * result has the given type (ERROR by default) and the message. A missing comparand passes; a
 * missing date passes if null is allowed.
 */
public class DateVsDatePlausibility extends AbstractPlausibility
{
	public enum Type
	{
		BEFORE, BEFORE_EQUAL, AFTER, AFTER_EQUAL
	}

	private VDate vdate;

	/**
	 * A fixed comparand, taken when the plausibility is created.
	 */
	private Date compareDate;

	/**
	 * A comparand that may change; the plausibility is attached to it, too.
	 */
	private VDate compareVDate;

	private Type type;

	private boolean nullAllowed;

	private String message;

	private ValidationResultType resultType;

	public DateVsDatePlausibility(VDate vdate, Date compareDate, Type type, String message)
	{
		this(vdate, compareDate, type, true, message);
	}

	public DateVsDatePlausibility(VDate vdate, Date compareDate, Type type, boolean nullAllowed, String message)
	{
		this(vdate, compareDate, type, nullAllowed, message, ValidationResultType.ERROR);
	}

	public DateVsDatePlausibility(VDate vdate, Date compareDate, Type type, boolean nullAllowed, String message, ValidationResultType resultType)
	{
		super(new ValidateableObject<?>[] { vdate });
		this.vdate = vdate;
		this.compareDate = compareDate;
		init(type, nullAllowed, message, resultType);
	}

	public DateVsDatePlausibility(VDate vdate, VDate compareVDate, Type type, boolean nullAllowed, String message, ValidationResultType resultType)
	{
		super(new ValidateableObject<?>[] { vdate, compareVDate });
		this.vdate = vdate;
		this.compareVDate = compareVDate;
		init(type, nullAllowed, message, resultType);
	}

	private void init(Type type, boolean nullAllowed, String message, ValidationResultType resultType)
	{
		this.type = type;
		this.nullAllowed = nullAllowed;
		this.message = message;
		this.resultType = resultType;
		validate();
	}

	@Override
	public void doValidate()
	{
		Date date = vdate.getValue();
		Date compare = compareVDate != null ? compareVDate.getValue() : compareDate;
		if(date == null)
		{
			if(!nullAllowed)
			{
				setResult(resultType, message);
			}
			return;
		}
		if(compare == null)
		{
			return;
		}
		int cmp = date.compareTo(compare);
		boolean holds;
		switch(type)
		{
			case BEFORE:
				holds = cmp < 0;
				break;
			case BEFORE_EQUAL:
				holds = cmp <= 0;
				break;
			case AFTER:
				holds = cmp > 0;
				break;
			default:
				holds = cmp >= 0;
				break;
		}
		if(!holds)
		{
			setResult(resultType, message);
		}
	}
}
