package de.bramezo.gui;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field for a number in the default locale's format. Text that is no number, that has more
 * decimal places than allowed or that lies above the maximum is refused; a minus sign only where
 * the minimum is negative.
 */
public class ENumericField extends JTextField
{
	/**
	 * -1 allows any number of decimal places.
	 */
	private int decimalPointNumber = -1;
	private Number minValue;
	private Number maxValue;

	public ENumericField(int columns)
	{
		super(columns);
		((AbstractDocument) getDocument()).setDocumentFilter(new NumberFilter());
	}

	/**
	 * The number shown; 0 when the field holds none.
	 */
	public double getValue()
	{
		Number n = parse(getText());
		return n == null ? 0 : n.doubleValue();
	}

	/**
	 * 0 allows integers only.
	 */
	public void setDecimalPointNumber(int decimalPointNumber)
	{
		this.decimalPointNumber = decimalPointNumber;
	}

	public void setMinValue(Number minValue)
	{
		this.minValue = minValue;
	}

	public void setMaxValue(Number maxValue)
	{
		this.maxValue = maxValue;
	}

	/**
	 * The number the whole text gives, or null.
	 */
	private static Number parse(String text)
	{
		ParsePosition pos = new ParsePosition(0);
		Number n = NumberFormat.getNumberInstance().parse(text.trim(), pos);
		return pos.getIndex() == text.trim().length() ? n : null;
	}

	private boolean isAcceptable(String text)
	{
		String t = text.trim();
		boolean negativeAllowed = minValue == null || minValue.doubleValue() < 0;
		if(t.isEmpty() || (t.equals("-") && negativeAllowed))
		{
			return true;
		}
		Number n = parse(t);
		if(n == null || (n.doubleValue() < 0 && !negativeAllowed))
		{
			return false;
		}
		if(maxValue != null && n.doubleValue() > maxValue.doubleValue())
		{
			return false;
		}
		if(decimalPointNumber >= 0)
		{
			char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
			int index = t.indexOf(separator);
			int places = index < 0 ? 0 : t.length() - index - 1;
			if((decimalPointNumber == 0 && index >= 0) || places > decimalPointNumber)
			{
				return false;
			}
		}
		return true;
	}

	class NumberFilter extends DocumentFilter
	{
		@Override
		public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
		{
			replace(fb, offset, 0, string, attr);
		}

		@Override
		public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
		{
			replace(fb, offset, length, "", null);
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
		{
			String old = fb.getDocument().getText(0, fb.getDocument().getLength());
			String neu = old.substring(0, offset) + (text == null ? "" : text) + old.substring(offset + length);
			if(isAcceptable(neu))
			{
				fb.replace(offset, length, text, attrs);
			}
		}
	}
}
