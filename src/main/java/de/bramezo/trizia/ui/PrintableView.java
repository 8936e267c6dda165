package de.bramezo.trizia.ui;

/**
 * A view that PrintAction can print.
 */
public interface PrintableView
{
	boolean isPrintable();

	void print();
}
