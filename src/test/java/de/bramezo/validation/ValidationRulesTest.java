/*
 * Checks the rules of validateable values and their plausibilities. setValue fires an event only
 * on a real change, and VList apply and reset work on copies. DateVsDatePlausibility covers its
 * four comparison types and re-checks when a VDate comparand changes. The most important result
 * follows the value when several rules apply. The last test uses the invalid-date rule that a
 * VDate keeps at index 0 of its plausibilities.
 */
package de.bramezo.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.bramezo.util.AttributeChangeEvent;
import de.bramezo.util.AttributeChangeListener;
import de.bramezo.validation.ValidationResult.ValidationResultType;
import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.objects.VList;
import de.bramezo.validation.objects.VString;
import de.bramezo.validation.plausibilities.DateVsDatePlausibility;
import de.bramezo.validation.plausibilities.DateVsDatePlausibility.Type;
import de.bramezo.validation.plausibilities.MinLengthPlausibility;
import de.bramezo.validation.plausibilities.NotNullPlausibility;
import de.bramezo.validation.plausibilities.TrimPlausibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ValidationRulesTest
{
	@Test
	public void setValueFiresOnlyOnRealChange()
	{
		VString vstring = new VString(10, "a");
		final List<AttributeChangeEvent.Type> events = new ArrayList<AttributeChangeEvent.Type>();
		vstring.addAttributeChangedListener(new AttributeChangeListener()
		{
			@Override
			public void attributeChanged(AttributeChangeEvent event)
			{
				events.add(event.getType());
			}
		});
		// A new String equal to "a" is a different object; no event fires, so the comparison uses
		// equals, not identity.
		vstring.setValue(new String("a"));
		assertEquals(0, events.size());
		vstring.setValue("b");
		vstring.reset();
		// Setting b gives a temporary change and reset a reset event, in that order.
		assertEquals(Arrays.asList(AttributeChangeEvent.Type.TEMPORARY_CHANGE, AttributeChangeEvent.Type.RESET), events);
		assertEquals("a", vstring.getValue());
	}

	@Test
	public void vlistApplyAndResetCopyTheList()
	{
		VList<Integer> vlist = new VList<Integer>();
		vlist.add(5);
		vlist.add(7);
		vlist.apply(true);
		vlist.remove(0);
		assertEquals(Arrays.asList(7), vlist.getValue());
		assertTrue(vlist.isChanged());
		vlist.reset();
		assertEquals(Arrays.asList(5, 7), vlist.getValue());
		// Changing the list given back by reset must not change the applied one.
		vlist.add(9);
		// A second reset still gives 5, 7, so adding 9 to the list left the applied copy alone.
		vlist.reset();
		assertEquals(Arrays.asList(5, 7), vlist.getValue());
	}

	@Test
	public void dateVsDateTypes()
	{
		Date now = new Date();
		VDate vdate = new VDate();
		vdate.setValue(now);
		// With equal dates the strict BEFORE and AFTER fail, and the _EQUAL types pass.
		assertEquals(ValidationResultType.ERROR, new DateVsDatePlausibility(vdate, now, Type.BEFORE, "x").getResult().getType());
		assertEquals(ValidationResultType.OK, new DateVsDatePlausibility(vdate, now, Type.BEFORE_EQUAL, "x").getResult().getType());
		assertEquals(ValidationResultType.ERROR, new DateVsDatePlausibility(vdate, now, Type.AFTER, "x").getResult().getType());
		assertEquals(ValidationResultType.OK, new DateVsDatePlausibility(vdate, now, Type.AFTER_EQUAL, "x").getResult().getType());

		// A VDate comparand is watched: changing it re-checks the rule.
		VDate birth = new VDate();
		VDate wedding = new VDate();
		DateVsDatePlausibility rule = new DateVsDatePlausibility(birth, wedding, Type.BEFORE, true, "w", ValidationResultType.WARNING);
		birth.setValue(new Date(1000));
		// Birth at 1000 ms with wedding still unset gives OK, so an unset comparand does not fail
		// the rule.
		assertEquals(ValidationResultType.OK, rule.getResult().getType());
		// Wedding at 500 ms lies before birth at 1000 ms, so BEFORE fails; changing only the
		// wedding was enough to re-check.
		wedding.setValue(new Date(500));
		assertEquals(ValidationResultType.WARNING, rule.getResult().getType());
		// The result belongs to birth, the checked value, not to the comparand.
		assertEquals("w", birth.getMostImportantValidationResult().getMessage());
	}

	@Test
	public void mostImportantResultFollowsTheCurrentValue()
	{
		VString name = new VString(100, "");
		new MinLengthPlausibility(name, 2, "short");
		new TrimPlausibility(name, "blanks");
		new NotNullPlausibility(name, "empty");
		// The empty start value already fails, giving ERROR.
		assertEquals(ValidationResultType.ERROR, name.getMostImportantValidationResult().getType());
		name.setValue(" Al");
		// " Al" has three characters, so only the trim rule fails and its message is the one
		// given.
		assertEquals("blanks", name.getMostImportantValidationResult().getMessage());
		name.setValue("Al");
		assertEquals(ValidationResultType.OK, name.getMostImportantValidationResult().getType());
	}

	@Test
	public void invalidDatePlausibilityStaysFirst()
	{
		VDate vdate = new VDate();
		new NotNullPlausibility(vdate, "null");
		vdate.setValue(new Date());
		// Index 0 holds VDate's own invalid-date rule, ahead of the NotNull rule added afterwards.
		VDate.InvalidDatePlausibility invalid = (VDate.InvalidDatePlausibility) vdate.getPlausibilities().get(0);
		invalid.setInvalid(true);
		// With a date set, only the invalid flag makes the result an error; clearing it gives OK.
		assertEquals(ValidationResultType.ERROR, vdate.getMostImportantValidationResult().getType());
		invalid.setInvalid(false);
		assertEquals(ValidationResultType.OK, vdate.getMostImportantValidationResult().getType());
	}
}
