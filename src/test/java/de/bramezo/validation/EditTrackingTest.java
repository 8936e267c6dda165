/*
 * Checks change tracking of validateable fields. setValue marks a field changed, reset brings back
 * the last applied value, and apply makes the current value the new baseline, also for fields of
 * objects in a list. Two Swing tests run on the event thread through invokeAndWait: clearing a
 * radio group's value deselects every button, and a typed key is not consumed when completions
 * cannot be loaded.
 */
package de.bramezo.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.bramezo.validation.objects.VDate;
import de.bramezo.validation.objects.VList;
import de.bramezo.validation.objects.VString;
import de.bramezo.validation.ui.AutoCompleteKeyListener;
import de.bramezo.validation.ui.VRadioButtonGroup;
import de.bramezo.validation.ui.VTextField;
import de.bramezo.validation.ui.actions.ClearAction;

import java.awt.Component;
import java.awt.event.KeyEvent;

import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class EditTrackingTest
{
	/**
	 * Lists its fields the way the club model does; "missing" is an unset reference.
	 */
	public static class Person extends AbstractValidateableObjectContainer
	{
		private static final long serialVersionUID = 1L;
		VString name = new VString(100, "");
		/**
		 * Listed both as a value and as a container, so the list's own content and the fields of
		 * each Address in it are collected.
		 */
		VList<Address> addresses = new VList<Address>();
		Address missing;

		@Override
		public List<ValidateableObject<?>> getValidateableObjectsForCollector()
		{
			// Starting from the superclass list keeps whatever the base class collects.
			List<ValidateableObject<?>> list = super.getValidateableObjectsForCollector();
			list.add(name);
			list.add(addresses);
			return list;
		}

		@Override
		public List<ValidateableObjectContainer> getValidateableObjectContainersForCollector(boolean recursive)
		{
			List<ValidateableObjectContainer> list = super.getValidateableObjectContainersForCollector(recursive);
			list.add(addresses);
			list.add(missing);
			return list;
		}
	}

	public static class Address extends AbstractValidateableObjectContainer
	{
		private static final long serialVersionUID = 1L;
		VDate since = new VDate();

		@Override
		public List<ValidateableObject<?>> getValidateableObjectsForCollector()
		{
			List<ValidateableObject<?>> list = super.getValidateableObjectsForCollector();
			list.add(since);
			return list;
		}
	}

	@Test
	public void setValueMarksChangedResetRestoresApplyKeeps()
	{
		Person person = new Person();
		Address address = new Address();
		person.addresses.add(address);
		// Applying first makes the start values the baseline, so nothing counts as changed yet.
		ValidationUtilities.applyValidateableObjects(person);
		assertFalse(ValidationUtilities.isChanged(person.getValidateableObjects()));

		person.name.setValue("Max");
		assertTrue(person.name.isChanged());
		assertTrue(ValidationUtilities.isChanged(person.getValidateableObjects()));
		// reset returns to the applied empty string and clears the changed mark.
		ValidationUtilities.resetValidateableObjects(person);
		assertEquals("", person.name.getValue());
		assertFalse(ValidationUtilities.isChanged(person.getValidateableObjects()));

		// A field of an object inside the list belongs to the person, too.
		Date date = new Date(0);
		address.since.setValue(date);
		assertTrue(ValidationUtilities.isChanged(person.getValidateableObjects()));
		// After this apply the date is the baseline, so the later setValue and reset come back to
		// it, not to null.
		ValidationUtilities.applyValidateableObjects(person);
		assertFalse(ValidationUtilities.isChanged(person.getValidateableObjects()));
		address.since.setValue(new Date());
		address.since.reset();
		assertEquals(date, address.since.getValue());
	}

	@Test
	public void clearingTheValueOfARadioGroupLeavesNoButtonSelected() throws Exception
	{
		VRadioButtonGroup<String> group = new VRadioButtonGroup<String>();
		// Swing components are changed on the event dispatch thread; invokeAndWait blocks until
		// that is done, so the checks below see the result.
		SwingUtilities.invokeAndWait(() ->
		{
			group.setItems("bar", "lastschrift");
			group.setValidateableObject(new VString(20, "lastschrift"));
			// The group starts with lastschrift selected through its value; ClearAction runs
			// directly with a null event.
			new ClearAction(group).actionPerformed(null);
		});
		for(Component button : group.getComponents())
		{
			assertFalse(((AbstractButton) button).isSelected());
		}
	}

	@Test
	public void typingWhileTheCompletionsCannotBeLoadedCompletesNothing() throws Exception
	{
		VTextField field = new VTextField(10);
		KeyEvent typed = new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a');
		SwingUtilities.invokeAndWait(() ->
		{
			field.setValidateableObject(new VString(10, ""));
			// A plain Object has no getNames method, so no completions can be loaded.
			AutoCompleteKeyListener listener = new AutoCompleteKeyListener(field, new Object(), "getNames");
			// The listener gets focus before the key arrives, as in real typing.
			listener.focusGained(null);
			listener.keyTyped(typed);
		});
		// Not consumed means the listener did not take over the keystroke.
		assertFalse(typed.isConsumed());
	}
}
