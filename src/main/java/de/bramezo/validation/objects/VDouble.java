/*
 * A double whose range covers every finite double, negative values included.
 */
package de.bramezo.validation.objects;

public class VDouble extends VNumeric<Double>
{
	private static final long serialVersionUID = -1318279395725520416L;

	public VDouble()
	{
		super(Double.class, -Double.MAX_VALUE, Double.MAX_VALUE);
	}
}
