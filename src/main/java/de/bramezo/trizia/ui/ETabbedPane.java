/*
 * Tabbed container with the tab headers stacked vertically on the east side and their contents in
 * a CardPanel in the center. Each added tab gets a string id from a counter, stored as the
 * "tabIdentifier" client property on header, title, close label and content, and also used as the
 * card name. A header and its card have the same index in their containers, which selection and
 * removal rely on. One shared mouse adapter selects a tab on a title click or, on a close label,
 * asks every ETabListener before removing it. Listeners are told when tabs are added, activated
 * and removed.
 */
package de.bramezo.trizia.ui;

import de.bramezo.gui.CardPanel;
import de.bramezo.gui.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class ETabbedPane extends JPanel
{
	/**
	 * Small demo window with three tabs, of which only the first can be closed.
	 */
	public static void main(String[] args)
	{
		JFrame f = new JFrame();
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ETabbedPane panel = new ETabbedPane();
		panel.addTab("HALLO", new JLabel("WELT"), true);
		panel.addTab("EIN WEITERER TAB", new JLabel("MIT NICHTS xdvsfdsdf sdfsf"), false);
		panel.addTab("Und noch einer", new JLabel("auch nix drauf"), false);
		f.getContentPane().add(panel);
		f.setSize(400, 400);
		f.show();
	}
	
	/**
	 * One header panel per tab, in the same order as the cards in tabbedComponents.
	 */
	private JPanel tabs;
	private CardPanel tabbedComponents;
	private TabMouseAdapter tabMouseAdapter;
	
	/**
	 * Source of tab ids; it only ever increases, so ids stay distinct even after tabs are removed.
	 */
	private int componentCounter;
	/**
	 * Index of the selected header, or -1 while none is selected.
	 */
	private int selectedTab;
	private int closeButtonGap;
	private List<ETabListener> tabListeners;
	private Border tabBorder;
	/**
	 * Loaded once from the classpath when the class is initialized.
	 */
	private static Icon closeIcon = new ImageIcon(ETabbedPane.class.getResource("/icons/close.png"));
	/**
	 * Shared constraints for the header column; gridy is raised after each add so headers stack
	 * top to bottom, fill the width and anchor north-west.
	 */
	private GridBagConstraints gbc;
	
	public ETabbedPane()
	{
		tabMouseAdapter = new TabMouseAdapter();
		componentCounter = 0;
		selectedTab = -1;
		closeButtonGap = 3;
		tabListeners = new ArrayList<ETabListener>();
		gbc = new GridBagConstraints();
		setLayout(new BorderLayout());
		tabs = new JPanel();
		tabs.setLayout(new GridBagLayout());
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1.0;
		tabbedComponents = new CardPanel();
		tabBorder = new VerticalTabBorder();
		add(tabs, BorderLayout.EAST);
		tabs.setBackground(UIManager.getColor("Panel.background").darker());
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(tabbedComponents, BorderLayout.CENTER);
		// Runs when the pane gains an ancestor and gives focus to the first focusable component of
		// the selected card, found through the focus cycle root's traversal policy.
		this.addAncestorListener(new AncestorListener()
		{
			
			@Override
			public void ancestorRemoved(AncestorEvent event)
			{
			}
			
			@Override
			public void ancestorMoved(AncestorEvent event)
			{
			}
			
			@Override
			public void ancestorAdded(AncestorEvent event)
			{
				if(selectedTab >= 0)
				{
					JComponent cardComp = (JComponent)tabbedComponents.getComponent(selectedTab);
					Component focusComp = getFocusCycleRootAncestor().getFocusTraversalPolicy().getFirstComponent(cardComp);
					if(focusComp != null)
					{
						focusComp.requestFocusInWindow();
					}
				}
				
			}
		});
	}
	
	/**
	 * Wraps the title in a label using the look-and-feel tab font.
	 */
	public void addTab(String title, JComponent component, boolean mayBeClosed)
	{
		JLabel titleTab = new JLabel(title);
		titleTab.setFont(UIManager.getFont("TabbedPane.font"));
		addTab(titleTab, component, mayBeClosed);
	}
	
	public void addTab(JComponent titleTab, JComponent component, boolean mayBeClosed)
	{
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(titleTab, BorderLayout.CENTER);
		// Id taken from the counter, for example "0" for the first tab.
		String tabId = "" + componentCounter++;
		if(mayBeClosed)
		{
			JLabel close = new JLabel(closeIcon);
			panel.add(close, BorderLayout.EAST);
			
			// The "closeAction" marker lets the shared mouse adapter tell a close click from a
			// selection click.
			close.putClientProperty("closeAction", "true");
			close.putClientProperty("tabIdentifier", tabId);
			close.addMouseListener(tabMouseAdapter);
			close.setBorder(BorderFactory.createEmptyBorder(0, closeButtonGap, 0, 0));
		}
		
		titleTab.addMouseListener(tabMouseAdapter);
		panel.setBorder(tabBorder);
		// Placed in the next row of the header column.
		tabs.add(panel, gbc);
		gbc.gridy++;
		panel.setBackground(tabs.getBackground());
		titleTab.putClientProperty("tabIdentifier", tabId);
		titleTab.putClientProperty(SwingUtils.CLIENT_PROPERTY_IGNORE_ENABLE_RECURSIVE, true);
		panel.putClientProperty("tabIdentifier", tabId);
		// The content carries the id as well, so getTabIdentifier can find the tab from the
		// content or from any component inside it.
		component.putClientProperty("tabIdentifier", tabId);
		tabbedComponents.add(component, tabId);
		if(selectedTab < 0)
		{
			//If no tab is selected yet, activate the first one
			setSelectedTab(0);
		}
		revalidate();
		repaint();
		ETabEvent evt = new ETabEvent(this, panel, component);
		for(int i = 0; i < tabListeners.size(); i++)
		{
			tabListeners.get(i).tabAdded(evt);
		}
	}

	/**
	 * Applies the border to all existing headers and, through tabBorder, to headers added later.
	 */
	public void setTabBorder(Border border)
	{
		for(int i = 0; i < getTabCount(); i++)
		{
			((JComponent)tabs.getComponent(i)).setBorder(border);
		}
		tabBorder = border;
	}
	
	/**
	 * Finds the header that belongs to the given content, or to a component within it, then
	 * enables or disables that header with its children and sets the tooltip on them.
	 */
	public void setTabEnabled(JComponent component, boolean enabled, String toolTip)
	{
		int index = getTabIndex(getTabIdentifier(component));
		component = (JComponent) tabs.getComponent(index);
		SwingUtils.setEnabledRecursive(component, enabled, true);
		SwingUtils.setTooltipRecursive(component, toolTip);
	}
	
	/**
	 * Climbs from the component through its parents until one carries a "tabIdentifier"; returns
	 * null if none does.
	 */
	protected String getTabIdentifier(JComponent component)
	{
		String tabIdentifier = (String) component.getClientProperty("tabIdentifier");
		while(component.getParent() != null && tabIdentifier == null)
		{
			component = (JComponent) component.getParent();
			tabIdentifier = (String) component.getClientProperty("tabIdentifier");
		}
		return tabIdentifier;
	}

	/**
	 * Out-of-range indexes are ignored. The old header gets the strip background back and the new
	 * one takes the pane's background. Listeners receive tabActivated even when the index was
	 * already selected.
	 */
	public void setSelectedTab(int index)
	{
		if(index >= 0 && index < tabs.getComponentCount())
		{
			if(selectedTab >= 0)
			{
				//Reset unselected tab
				JComponent oldSelectedTabComponent = (JComponent)tabs.getComponent(selectedTab);
				oldSelectedTabComponent.setBackground(tabs.getBackground());
			}
			selectedTab = index;
			JComponent tabComponent = (JComponent)tabs.getComponent(index);
			String tabId = (String)tabComponent.getClientProperty("tabIdentifier");
			tabbedComponents.showCard(tabId);
			tabComponent.setBackground(getBackground());
			
			// The card index equals the header index.
			JComponent cardComp = (JComponent)tabbedComponents.getComponent(selectedTab);
			//Not yet in a window: focus is set when the pane gets added
			Container focusRoot = getFocusCycleRootAncestor();
			if(focusRoot != null)
			{
				Component focusComp = focusRoot.getFocusTraversalPolicy().getFirstComponent(cardComp);
				if(focusComp != null)
				{
					focusComp.requestFocusInWindow();
				}
			}
			
			ETabEvent evt = new ETabEvent(this, tabComponent, tabbedComponents.getComponent(selectedTab));
			for(int i = 0; i < tabListeners.size(); i++)
			{
				tabListeners.get(i).tabActivated(evt);
			}
		}
	}

	private void setSelectedTab(String tabId)
	{
		setSelectedTab(getTabIndex(tabId));
	}
	
	public void setSelectedTab(JComponent component)
	{
		setSelectedTab(getTabIdentifier(component));
	}
	
	private void removeTab(String tabId)
	{
		removeTab(getTabIndex(tabId));
	}

	/**
	 * Linear search over the headers; returns -1 when no header has the id.
	 */
	private int getTabIndex(String tabId)
	{
		for(int i = 0; i < tabs.getComponentCount(); i++)
		{
			String id = (String)((JComponent)tabs.getComponent(i)).getClientProperty("tabIdentifier");
			if(id.equals(tabId))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Removes the header and the card at the same index so the two stay aligned. Removing a tab
	 * before the selection shifts the selection down by one: with tabs 0 to 3 and tab 2 selected,
	 * removing tab 1 makes the selection 1. Removing the selected tab selects the first remaining
	 * tab, or leaves none selected if the pane is now empty.
	 */
	private void removeTab(int index)
	{
		// Taken before removal so the tabRemoved event can carry them.
		Component tabComponent = tabs.getComponent(index);
		Component tabbedComponent = tabbedComponents.getComponent(index);
		tabs.remove(index);
		tabbedComponents.remove(index);
		if(index < selectedTab)
		{
			selectedTab--;
		}
		else if(index == selectedTab)
		{
			// Reset first so setSelectedTab does not try to restore the background of a header
			// that is already gone.
			selectedTab = -1;
			setSelectedTab(0);
		}
		revalidate();
		repaint();
		
		ETabEvent evt = new ETabEvent(this, tabComponent, tabbedComponent);
		for(int i = 0; i < tabListeners.size(); i++)
		{
			tabListeners.get(i).tabRemoved(evt);
		}
	}
	
	public void addTabListener(ETabListener listener)
	{
		tabListeners.add(listener);
	}
	
	public void removeTabListener(ETabListener listener)
	{
		tabListeners.remove(listener);
	}

	class TabMouseAdapter extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			JComponent source = (JComponent)e.getSource();
			String id = (String)source.getClientProperty("tabIdentifier");
			// On a close label every listener is asked, and one false answer vetoes closing; once
			// the answer is false, the short-circuit && stops asking the remaining listeners.
			if("true".equalsIgnoreCase((String)source.getClientProperty("closeAction")))
			{
				boolean closingAllowed = true;
				int index = getTabIndex(id);
				ETabEvent tabEvent = new ETabEvent(ETabbedPane.this, tabs.getComponent(index), tabbedComponents.getComponent(index));
				for(int i = 0; i < tabListeners.size(); i++)
				{
					ETabListener tabListener = tabListeners.get(i);
					closingAllowed = closingAllowed && tabListener.isTabClosingAllowed(tabEvent);
				}
				if(closingAllowed)
				{
					ETabbedPane.this.removeTab(id);
				}
			}
			else if(source.isEnabled())
			{
				setSelectedTab(id);
			}
		}
	}

	/**
	 * Draws a frame only around the selected header: inner lines in the content's background,
	 * darker outer lines, and a 4-pixel bar along its right edge.
	 */
	class VerticalTabBorder extends AbstractBorder
	{
		@Override
		public boolean isBorderOpaque()
		{
			return false;
		}
		@Override
		public Insets getBorderInsets(Component c)
		{
			return new Insets(3, 5, 3, 5);
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
		{
			super.paintBorder(c, g, x, y, width, height);
			// Finds which header is being painted from its position in the header column.
			int index = SwingUtils.indexOf(c.getParent(), c);
			if(index == selectedTab)
			{
				Color bg = ETabbedPane.this.tabbedComponents.getBackground();
				g.setColor(bg);
				//top
				g.drawLine(0, 1, width, 1);
				//bottom
				g.drawLine(0, height - 2, width, height - 2);
				g.setColor(bg.darker().darker());
				//top
				g.drawLine(0, 0, width, 0);
				//bottom
				g.drawLine(0, height - 1, width, height - 1);
				g.fillRect(width - 4, 0, 4, height);
			}
		}
		
	}



	/**
	 * Counts the header panels, which equals the number of tabs.
	 */
	public int getTabCount()
	{
		return tabs.getComponentCount() ;
	}

	public Component getTabComponent(int i)
	{
		return tabs.getComponent(i);
	}
	
	public Component getTabbedComponent(int i)
	{
		return tabbedComponents.getComponent(i);
	}
}
