package de.bramezo.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A form grid of a fixed number of columns: each component goes into the next cell, and a row
 * wraps when it is full. Sections start with addSeparator; the rows after the first separator are
 * indented by the indent size.
 */
public class PartitionedPanel extends JPanel
{
	private int columns;
	/**
	 * The cell the next component goes into.
	 */
	private int column;
	private int row;
	private int indentSize = 10;
	private boolean indent;
	/**
	 * The template each component's constraints are copied from.
	 */
	private GridBagConstraints constraints;

	public PartitionedPanel()
	{
		this(2);
	}

	public PartitionedPanel(int columns)
	{
		this.columns = columns;
		setLayout(new GridBagLayout());
		constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(3, 2, 3, 6);
	}

	/**
	 * @param fill a GridBagConstraints fill constant (NONE, BOTH, HORIZONTAL, VERTICAL)
	 */
	public void add(Component c, int fill, int gridwidth, int gridheight)
	{
		add(c, fill, gridwidth, gridheight, 0.0, 0.0);
	}

	public void add(Component c, int fill, int gridwidth, int gridheight, double weightx, double weighty)
	{
		GridBagConstraints gbc = (GridBagConstraints) constraints.clone();
		gbc.fill = fill;
		gbc.gridwidth = gridwidth;
		gbc.gridheight = gridheight;
		gbc.weightx = weightx;
		gbc.weighty = weighty;
		add(c, gbc);
	}

	/**
	 * Places the component into the next cell: a component that does not fit into the rest of the
	 * row starts the next one.
	 */
	@Override
	protected void addImpl(Component comp, Object constraints, int index)
	{
		GridBagConstraints gbc;
		if(constraints instanceof GridBagConstraints)
		{
			gbc = (GridBagConstraints) constraints;
		}
		else
		{
			gbc = (GridBagConstraints) this.constraints.clone();
		}
		int width = Math.max(1, gbc.gridwidth);
		if(column > 0 && column + width > columns)
		{
			breakRow();
		}
		gbc.gridx = column;
		gbc.gridy = row;
		if(indent && column == 0)
		{
			gbc.insets.left += indentSize;
		}
		column += width;
		if(column >= columns)
		{
			breakRow();
		}
		super.addImpl(comp, gbc, index);
	}

	/**
	 * Ends the current row; the next component starts a new one. Adds no component.
	 */
	public void breakRow()
	{
		if(column > 0)
		{
			row++;
			column = 0;
		}
	}

	/**
	 * Starts a new section: a titled line across all columns on a row of its own.
	 */
	public void addSeparator(String title)
	{
		breakRow();
		JPanel separator = new JPanel(new BorderLayout(5, 0));
		separator.setOpaque(false);
		separator.add(new JLabel(title), BorderLayout.WEST);
		JPanel line = new JPanel(new GridBagLayout());
		line.setOpaque(false);
		GridBagConstraints lgbc = new GridBagConstraints();
		lgbc.fill = GridBagConstraints.HORIZONTAL;
		lgbc.weightx = 1.0;
		line.add(new JSeparator(), lgbc);
		separator.add(line, BorderLayout.CENTER);

		GridBagConstraints gbc = (GridBagConstraints) constraints.clone();
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = columns;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets.top += 6;
		super.addImpl(separator, gbc, -1);
		row++;
		indent = true;
	}

	/**
	 * Adds a row that takes all spare height, so that the rows above keep to the top. The caller may
	 * remove it again.
	 */
	public JComponent addVerticalGlue()
	{
		breakRow();
		JComponent glue = (JComponent) Box.createVerticalGlue();
		GridBagConstraints gbc = (GridBagConstraints) constraints.clone();
		gbc.gridx = 0;
		gbc.gridy = row;
		gbc.gridwidth = columns;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;
		super.addImpl(glue, gbc, -1);
		row++;
		return glue;
	}

	@Override
	public void removeAll()
	{
		super.removeAll();
		column = 0;
		row = 0;
		indent = false;
	}

	/**
	 * For the components added after this call.
	 */
	public void setAnchor(int anchor)
	{
		constraints.anchor = anchor;
	}

	public void setIndentSize(int indentSize)
	{
		this.indentSize = indentSize;
	}

	/**
	 * The template itself: changes apply to the components added later.
	 */
	public GridBagConstraints getConstraints()
	{
		return constraints;
	}
}
