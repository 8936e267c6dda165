package de.bramezo.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * The tabs of one view area: a strip of tab headers on top and the tabbed components as cards
 * below, so that each tabbed component sits two levels below this panel. Header i belongs to card
 * i.
 */
public class DockablePanel extends JPanel
{
	private JPanel headers;
	private CardPanel cards;
	private List<DockableListener> listeners = new ArrayList<DockableListener>();
	/**
	 * Never decremented, so card names stay unique after tabs are removed.
	 */
	private int tabCounter;
	private Component selected;
	private Color selectedTabBackground = UIManager.getColor("Panel.background");
	private Color tabBackground = UIManager.getColor("Panel.background").darker();

	public DockablePanel()
	{
		setLayout(new BorderLayout());
		headers = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
		headers.setBackground(tabBackground);
		cards = new CardPanel();
		add(headers, BorderLayout.NORTH);
		add(cards, BorderLayout.CENTER);
	}

	public void addTabListener(DockableListener l)
	{
		listeners.add(l);
	}

	/**
	 * Adds a tab. Only the first tab of the panel is shown right away; no tab is activated.
	 */
	public void addTab(String title, JComponent component, boolean closeable)
	{
		JPanel header = new JPanel(new BorderLayout(4, 0));
		header.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
		header.setBackground(tabBackground);
		header.add(new JLabel(title), BorderLayout.CENTER);
		MouseAdapter selector = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				setSelectedTab(component);
			}
		};
		header.addMouseListener(selector);
		header.getComponent(0).addMouseListener(selector);
		if(closeable)
		{
			JLabel close = new JLabel("\u00d7");
			close.setToolTipText(Localize.getString("DockablePanel.close.tooltip"));
			close.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					closeTab(component);
				}
			});
			header.add(close, BorderLayout.EAST);
		}
		// the header carries the name of its card
		header.setName("" + tabCounter++);
		headers.add(header);
		cards.add(component, header.getName());
		if(selected == null)
		{
			showTab(component);
		}
		revalidate();
		repaint();
		DockableEvent evt = new DockableEvent(this, component);
		for(DockableListener l : new ArrayList<DockableListener>(listeners))
		{
			l.tabAdded(evt);
		}
	}

	public Component[] getTabbedComponents()
	{
		return cards.getComponents();
	}

	/**
	 * Shows the tab of c and tells the listeners that it was activated, also when it already was.
	 */
	public void setSelectedTab(Component c)
	{
		if(SwingUtils.indexOf(cards, c) < 0)
		{
			return;
		}
		showTab(c);
		DockableEvent evt = new DockableEvent(this, c);
		for(DockableListener l : new ArrayList<DockableListener>(listeners))
		{
			l.tabActivated(evt);
		}
	}

	public void setSelectedTabBackground(Color color)
	{
		selectedTabBackground = color;
		showTab(selected);
	}

	public void setTitle(Component c, String title)
	{
		int index = SwingUtils.indexOf(cards, c);
		if(index >= 0)
		{
			JPanel header = (JPanel) headers.getComponent(index);
			((JLabel) header.getComponent(0)).setText(title);
		}
	}

	/**
	 * Removes the tab of c without asking the listeners, and tells them it was closed.
	 */
	public void removeTabbedComponent(Component c)
	{
		int index = SwingUtils.indexOf(cards, c);
		if(index < 0)
		{
			return;
		}
		headers.remove(index);
		cards.remove(index);
		revalidate();
		repaint();
		DockableEvent evt = new DockableEvent(this, c);
		for(DockableListener l : new ArrayList<DockableListener>(listeners))
		{
			l.tabClosed(evt);
		}
		if(c == selected)
		{
			selected = null;
			// the neighbour that moved into the closed tab's place, else the one before it
			int count = cards.getComponentCount();
			if(count > 0)
			{
				setSelectedTab(cards.getComponent(Math.min(index, count - 1)));
			}
		}
	}

	/**
	 * The close button: every listener must allow it.
	 */
	private void closeTab(Component c)
	{
		DockableEvent evt = new DockableEvent(this, c);
		for(DockableListener l : new ArrayList<DockableListener>(listeners))
		{
			if(!l.isTabClosingAllowed(evt))
			{
				return;
			}
		}
		for(DockableListener l : new ArrayList<DockableListener>(listeners))
		{
			l.tabClosing(evt);
		}
		removeTabbedComponent(c);
	}

	private void showTab(Component c)
	{
		int index = SwingUtils.indexOf(cards, c);
		if(index < 0)
		{
			return;
		}
		selected = c;
		cards.showCard(headers.getComponent(index).getName());
		for(int i = 0; i < headers.getComponentCount(); i++)
		{
			headers.getComponent(i).setBackground(i == index ? selectedTabBackground : tabBackground);
		}
	}
}
