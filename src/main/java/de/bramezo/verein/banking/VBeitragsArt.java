/*
 * Validateable wrapper whose value is a BeitragsArt, used for the contribution-type selection.
 */
package de.bramezo.verein.banking;

import de.bramezo.validation.AbstractValidateableObject;

public class VBeitragsArt extends AbstractValidateableObject<BeitragsArt>
{
	private static final long serialVersionUID = -6474977475358766885L;

	public VBeitragsArt()
	{
		super(BeitragsArt.class);
	}
}
