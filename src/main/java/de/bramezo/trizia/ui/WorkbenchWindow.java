/*
 * Builds the main workbench frame from extension-point declarations and manages the views docked
 * inside it. The constructor creates the actions first and then the menu bar, menus and toolbar,
 * because menus and toolbar pick their entries from the shared actionList by each action's
 * menuPath or toolbarPath value. Views sit in a tree of split panes and DockablePanel instances
 * under the content panel, and findPane, findEditor and getViews walk that tree recursively. The
 * active view is shared state kept by TabListener, ComponentActivationListener and setActiveView,
 * and view listeners are told about activation, closing and saving. exit stores size and location,
 * may save dirty editors, then fires closing, disposes and fires closed, in that order.
 */
package de.bramezo.trizia.ui;

import de.bramezo.awt.AWTUtilities;
import de.bramezo.configuration.Configuration;
import de.bramezo.configuration.ConfigurationFactory;
import de.bramezo.gui.DockSplitPane;
import de.bramezo.gui.DockableEvent;
import de.bramezo.gui.DockableListener;
import de.bramezo.gui.DockablePanel;
import de.bramezo.log.Log;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ExtensionPoint;
import de.bramezo.trizia.Plugin;
import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;
import de.bramezo.util.AttributeChangeEvent;
import de.bramezo.util.AttributeChangeListener;
import de.bramezo.util.Localizer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class WorkbenchWindow extends JFrame
{
	private static final Log LOG = Log.getLogger(WorkbenchWindow.class.getName());
	
	/**
	 * Extension-point ids; each is resolved through ExtensionManager.getExtensionPoint whenever
	 * menus, toolbar, actions or views are built.
	 */
	public static final String MENUS_EXT_POINT = "de.bramezo.trizia.ui.menus";
	public static final String MENUGROUPS_EXT_POINT = "de.bramezo.trizia.ui.menuGroups";
	public static final String TOOLBAR_EXT_POINT = "de.bramezo.trizia.ui.toolbar";
	public static final String TOOLBARGROUPS_EXT_POINT = "de.bramezo.trizia.ui.toolbarGroups";
	public static final String ACTIONS_EXT_POINT = "de.bramezo.trizia.ui.actions";
	public static final String VIEWS_EXT_POINT = "de.bramezo.trizia.ui.views";
	
	/**
	 * Area id used by addEditor, so all editors share the DockablePanel of this name;
	 * findOrCreateViewArea creates it on first use.
	 */
	public static final String EDITOR_AREA = "editors";

	/**
	 * Actions keyed by their "id" property, filled by createActions.
	 */
	private Map<String, Action> actions = new HashMap<String, Action>();
	/**
	 * All created actions in creation order; the menu and toolbar builders scan this list, so it
	 * must be filled before createMenus and createToolbar run.
	 */
	private List<Action> actionList = new ArrayList<Action>();
	private List<WorkbenchWindowListener> workbenchWindowListeners = new ArrayList<WorkbenchWindowListener>();
	/**
	 * Root of the view layout; GridLayout(1, 1) makes its single child, a DockablePanel or a split
	 * pane, fill the window.
	 */
	private JPanel content;
	
	/**
	 * View last activated by a tab or a click; null before any activation and after the active
	 * view's tab is closed.
	 */
	private WorkbenchView activeView;
	private List<ViewListener> viewListeners = new ArrayList<ViewListener>();
	
	/**
	 * One instance of each listener is shared by all panels and split panes it gets attached to.
	 */
	private TabListener tabListener = new TabListener();
	private DividerSetter dividerSetter = new DividerSetter();
	private TitleListener titleListener = new TitleListener();
	private ComponentActivationListener componentActivationListener = new ComponentActivationListener();
	
	private EToolBar toolbar;
	
	public WorkbenchWindow()
	{
		setTitle("Workbench");
		// exit() disposes the window itself, and keeps it open while an editor's data is invalid.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Registered with the default Toolkit, so it receives mouse events from every window; exit
		// removes it again.
		Toolkit.getDefaultToolkit().addAWTEventListener(componentActivationListener, AWTEvent.MOUSE_EVENT_MASK);
		Workbench.getInstance().registerWindow(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				exit();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		// content must exist before createActions, which passes it to
		// WorkbenchUtilities.createActions.
		content = new JPanel();
		content.setLayout(new GridLayout(1, 1));
		getContentPane().add(content, BorderLayout.CENTER);
		// Order matters: actions before menus and toolbar, and the menu bar before createMenus,
		// which fetches it back with getJMenuBar.
		createActions();
		createMenuBar();
		createMenus();
		createToolbar();
		Configuration options = ConfigurationFactory.getInstance().getConfiguration("de.bramezo.trizia.ui");
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		int w = options.getInt("WorkbenchWindow.width", 1024);
		int h = options.getInt("WorkbenchWindow.height", 768);
		int x = options.getInt("WorkbenchWindow.xpos");
		int y = options.getInt("WorkbenchWindow.ypos");
		// A window that would reach past the right screen edge is moved to x = 0, and only if it
		// still does not fit is its width cut to the screen width. Example: on a 1280-wide screen,
		// x = 600 and w = 1024 give 1624 > 1280, so x becomes 0 and w stays 1024; with w = 1400
		// the width becomes 1280.
		if(x + w > dim.width)
		{
			x = 0;
			if(x + w > dim.width)
			{
				w = dim.width;
			}
		}
		// Same rule for the vertical position and height.
		if(y + h > dim.height)
		{
			y = 0;
			if(y + h > dim.height)
			{
				h = dim.height;
			}
		}
		
		setLocation(x, y);
		setSize(w, h);
	}

	private void createActions()
	{
		// Collects the XML element of every extension on the actions point; the list built from it
		// replaces the initial empty actionList.
		ExtensionPoint epoint = ExtensionManager.getExtensionPoint(ACTIONS_EXT_POINT);
		List<Extension> extensions = epoint.getExtensions();
		List<Element> elements = new ArrayList<Element>();
		for(int i = 0; i < extensions.size(); i++)
		{
			elements.add(extensions.get(i).getXml());
		}
		actionList = WorkbenchUtilities.createActions(elements, content);

		for(int i = 0; i < actionList.size(); i++)
		{
			Action action = actionList.get(i);
			// Window-aware actions receive this window before any menu or toolbar can show them.
			if(action instanceof WorkbenchWindowAction)
			{
				((WorkbenchWindowAction) action).init(this);
			}
			// An action with a duplicate id replaces the earlier map entry, while both stay in
			// actionList and can both appear in menus or toolbar.
			actions.put((String) action.getValue("id"), action);
		}
	}

	public Action getAction(String id)
	{
		return actions.get(id);
	}

	private void createToolbar()
	{
		toolbar = new EToolBar();
		toolbar.setFloatable(false);
		getContentPane().add(toolbar, BorderLayout.NORTH);

		// Toolbar groups from every extension are registered, in extension order, before the
		// actions that name them are added.
		ExtensionPoint epoint = ExtensionManager.getExtensionPoint(TOOLBARGROUPS_EXT_POINT);
		List<Extension> extensions = epoint.getExtensions();
		for(int i = 0; i < extensions.size(); i++)
		{
			List<Element> elements = extensions.get(i).getXml().getChildsByName("group");
			for(int j = 0; j < elements.size(); j++)
			{
				Element element = elements.get(j);
				toolbar.addGroup(element.getAttribute("id"));
			}
		}
		// Toolbar actions use the key "toolbar": toolbarPath "toolbar.edit" puts an action into
		// group "edit", and "toolbar" alone passes a null group.
		addActions(toolbar, "toolbar");
	}

	private void createMenuBar()
	{
		EMenuBar bar = new EMenuBar();
		setJMenuBar(bar);
	}

	private void createMenus()
	{
		// Menu elements from all extensions are gathered into one list so the sort can order them
		// across plugins.
		ExtensionPoint epoint = ExtensionManager.getExtensionPoint(MENUS_EXT_POINT);
		List<Extension> extensions = epoint.getExtensions();
		List<Element> allMenuElements = new ArrayList<Element>();
		for(int i = 0; i < extensions.size(); i++)
		{
			List<Element> elements = extensions.get(i).getXml().selectElements("menu");
			allMenuElements.addAll(elements);
		}
		// Collections.sort is stable, so menus with equal paths keep extension order.
		Collections.sort(allMenuElements, new MenuComparator());
		for(int j = 0; j < allMenuElements.size(); j++)
		{
			Element element = allMenuElements.get(j);
			createMenu(element);
		}
	}

	private void createMenu(Element menuconf)
	{
		EMenu menu = null;
		String menuPath = menuconf.getAttribute("path");
		EMenuBar bar = (EMenuBar) getJMenuBar();
		String name = menuconf.getAttribute("name");
		// The label is looked up in the localization bundle of the plugin that declared this
		// element.
		Plugin declaringPlugin = ExtensionManager.getDeclaringPlugin(menuconf);
		Localizer localizer = Localizer.getInstance("/localization/" + declaringPlugin.getId());
		// Without a localizer the raw name attribute becomes the label.
		if (localizer != null)
			name = localizer.getString(name);
		menu = new EMenu(name);
		menu.setId(menuconf.getAttribute("id"));
		String mnemonic = menuconf.getAttribute("mnemonic");
		if(mnemonic != null)
		{
			// Only the first character of the mnemonic attribute is used.
			menu.setMnemonic(mnemonic.charAt(0));
		}
		// The dot is quoted because split takes a regular expression, where an unquoted "."
		// matches every character and would leave no tmp[0].
		String[] tmp = menuPath.split(Pattern.quote("."));
		// Groups and actions are keyed by the first dot-separated part of the path plus "/" plus
		// the menu id. Example: path "menubar.file" and id "edit" give "menubar/edit", and an
		// action with menuPath "menubar/edit.undo" then lands in group "undo".
		addMenuGroups(menu, tmp[0] + "/" + menu.getId());
		addActions(menu, tmp[0] + "/" + menu.getId());
		// The bar receives the full path attribute; where the menu ends up is decided by EMenuBar.
		bar.addMenu(menu, menuPath);
	}

	private void addMenuGroups(EMenu menu, String menuPath)
	{
		ExtensionPoint epoint = ExtensionManager.getExtensionPoint(MENUGROUPS_EXT_POINT);
		List<Extension> extensions = epoint.getExtensions();
		for(int i = 0; i < extensions.size(); i++)
		{
			// Every group element of every menu-groups extension is checked, so each menu scans
			// all of them.
			List<Element> elements = extensions.get(i).getXml().selectElements("group");
			for(int j = 0; j < elements.size(); j++)
			{
				Element element = elements.get(j);
				String mPath = element.getAttribute("path");
				String[] tmp = mPath.split(Pattern.quote("."));
				// Only the part before the first dot has to match the menu key; the second part,
				// if any, is passed as the group argument, and parts after it are ignored, so
				// "menubar/file.a.b" passes "a".
				if(tmp[0].equals(menuPath))
				{
					String group = null;
					if(tmp.length > 1)
					{
						group = tmp[1];
					}
					menu.add(group, element.getAttribute("id"));
				}
			}
		}
	}

	private void addActions(EMenu menu, String menuPath)
	{
		for(Iterator iter = actionList.iterator(); iter.hasNext();)
		{
			Action action = (Action) iter.next();
			String mPath = (String) action.getValue("menuPath");
			// Actions without a menuPath are not shown in any menu.
			if(mPath == null)
			{
				continue;
			}
			String[] tmp = mPath.split(Pattern.quote("."));
			String group = null;
			// Actions are added in actionList order; menuPath "menubar/file.open" gives group
			// "open" of the menu keyed "menubar/file", and "menubar/file" alone gives a null
			// group.
			if(tmp[0].equals(menuPath))
			{
				if(tmp.length > 1)
				{
					group = tmp[1];
				}
				menu.add(group, action);
			}
		}
	}

	private void addActions(EToolBar toolbar, String path)
	{
		for(Iterator iter = actionList.iterator(); iter.hasNext();)
		{
			Action action = (Action) iter.next();
			String mPath = (String) action.getValue("toolbarPath");
			// Actions without a toolbarPath are not placed in the toolbar.
			if(mPath == null)
			{
				continue;
			}
			
			String[] tmp = mPath.split(Pattern.quote("."));
			String group = null;
			if(tmp[0].equals(path))
			{
				if(tmp.length > 1)
				{
					group = tmp[1];
				}
				toolbar.add(group, action);
			}
		}
	}

	public void exit()
	{
		// Size and location are written before the dirty check, so they are stored even when exit
		// returns early and the window stays open.
		Configuration options = ConfigurationFactory.getInstance().getConfiguration("de.bramezo.trizia.ui");
		if(options.getBoolean("WorkbenchWindow.saveSize", true))
		{
			options.setString("WorkbenchWindow.width", "" + getSize().width);
			options.setString("WorkbenchWindow.height", "" + getSize().height);
		}
		if(options.getBoolean("WorkbenchWindow.saveLocation", true))
		{
			options.setString("WorkbenchWindow.xpos", "" + getLocation().x);
			options.setString("WorkbenchWindow.ypos", "" + getLocation().y);
		}
		// Removed up front and added again on the early return below, so a window that stays open
		// keeps tracking clicks.
		Toolkit.getDefaultToolkit().removeAWTEventListener(componentActivationListener);
		List<WorkbenchView> views = getViews();
		// Dirty editors are gathered first so one question covers all of them.
		List<WorkbenchEditor<?>> dirtyEditors = new ArrayList<WorkbenchEditor<?>>();
		for(int i = 0; i < views.size(); i++)
		{
			WorkbenchView view = views.get(i);
			if(view instanceof WorkbenchEditor)
			{
				WorkbenchEditor<?> editor = (WorkbenchEditor<?>) view;
				if(editor.isDirty())
				{
					dirtyEditors.add(editor);
				}
			}
		}
		if(dirtyEditors.size() > 0)
		{
			// There are unsaved editors.
			// Ask what to do.
			int ret = JOptionPane.showConfirmDialog(this, 
					Localize.getString("saveDirtyEditorsOnExit.text"),
					Localize.getString("saveDirtyEditorsOnExit.title.text"),
					JOptionPane.YES_NO_OPTION);
			// OK_OPTION has the same value as YES_OPTION, so this branch runs on Yes. Any other
			// answer exits without saving. An editor with invalid data shows the invalid data
			// dialog and keeps the window open; the window closes in every other case.
			if(ret == JOptionPane.OK_OPTION)
			{
				// Editors are saved in tree order; when one holds invalid data, the ones before it
				// are already saved and the rest are not.
				for(int i = 0; i < dirtyEditors.size(); i++)
				{
					WorkbenchEditor<?> ed = dirtyEditors.get(i);
					if(!ed.isDataValid())
					{
						ed.showInvalidDataDialog();
						Toolkit.getDefaultToolkit().addAWTEventListener(componentActivationListener, AWTEvent.MOUSE_EVENT_MASK);
						return;
					}
					ed.mainSave();
				}
			}
			// else noop
		}
		
		// Listeners get windowClosing before dispose and windowClosed after it.
		fireWindowClosing();
		
		dispose();
		
		fireWindowClosed();
	}

	/**
	 * @param list
	 *            WorkbenchWindowListener
	 */
	public void addWorkbenchWindowListener(WorkbenchWindowListener list)
	{
		workbenchWindowListeners.add(list);
	}

	/**
	 * @param list
	 *            WorkbenchWindowListener
	 */
	public void removeWorkbenchWindowListener(WorkbenchWindowListener list)
	{
		workbenchWindowListeners.remove(list);
	}

	private void fireWindowClosing()
	{
		WindowEvent evt = new WindowEvent(this, 2000);
		// Listeners are notified in registration order.
		for(int i = 0; i < workbenchWindowListeners.size(); i++)
		{
			WorkbenchWindowListener l = workbenchWindowListeners.get(i);
			l.windowClosing(evt);
		}
	}

	private void fireWindowClosed()
	{
		WindowEvent evt = new WindowEvent(this, 2000);
		for(int i = 0; i < workbenchWindowListeners.size(); i++)
		{
			WorkbenchWindowListener l = workbenchWindowListeners.get(i);
			l.windowClosed(evt);
		}
	}

	/**
	 * 
	 * @return JPanel Content area
	 */
	public JPanel getContentArea()
	{
		return content;
	}

	/**
	 * Adds the view.
	 * 
	 * @param view
	 *            WorkbenchView
	 */
	private void addView(WorkbenchView view, String areaId, String relativAreaId,
			double ratio, boolean vertical, boolean closeable)
	{
		// The tab is labelled with the view's current title; titleListener relabels it on later
		// changes until closeView detaches it.
		DockablePanel tabs = findOrCreateViewArea(areaId, relativAreaId, ratio, vertical);
		tabs.addTab(view.getTitle(), view, closeable);
		view.addAttributeChangeListener(titleListener);
	}

	/**
	 * 
	 * @param areaId
	 *            String
	 * @param relativAreaId
	 *            String
	 * @param ratio
	 *            double
	 * @param vertical
	 *            boolean
	 */
	public void addViewArea(String areaId, String relativAreaId,
			double ratio, boolean vertical)
	{
		// Creates an empty area ahead of time so later addView calls can name it or dock beside
		// it; an existing area with that id is left as it is.
		findOrCreateViewArea(areaId, relativAreaId, ratio, vertical);
	}
	
	/**
	 * 
	 * @param areaId
	 *            String
	 * @param relativAreaId
	 *            String
	 * @param ratio
	 *            double
	 * @param vertical
	 *            boolean
	 * @return DockablePanel
	 */
	private DockablePanel findOrCreateViewArea(String areaId,
			String relativAreaId, double ratio, boolean vertical)
	{
		// Three cases: an empty content panel gets a single DockablePanel named areaId; an
		// existing pane with that name is reused; otherwise a new pane is split off beside the
		// pane named relativAreaId, or beside the whole layout when that id is null or not found.
		JPanel content = getContentArea();
		DockablePanel tabs = null;

		if(content.getComponentCount() == 0)
		{
			// For the first area ratio, vertical and relativAreaId have no effect.
			tabs = createDockablePanel(areaId);
			content.add(tabs);
		}
		else
		{
			// A null areaId is never looked up, so each such call on a non-empty layout adds a new
			// split.
			if(areaId != null)
			{
				tabs = findPane(areaId, getContentArea());
			}
			if(tabs == null)
			{
				DockSplitPane split = new DockSplitPane(vertical ? DockSplitPane.VERTICAL_SPLIT
						: DockSplitPane.HORIZONTAL_SPLIT);
				// The ratio is kept as a client property because a proportional divider location
				// only works once the split pane has a size; DividerSetter applies it when the
				// pane gets an ancestor.
				split.putClientProperty("dividerLocation", new Double(ratio));
				split.addAncestorListener(dividerSetter);
				split.setDividerSize(6);
				DockablePanel relativPane = null;
				if(relativAreaId != null)
				{
					relativPane = findPane(relativAreaId, getContentArea());
				}
				if(relativPane == null)
				{
					// The current root becomes the left side; adding it to the split takes it out
					// of content, so the split ends up as content's only child. Example: areas A
					// then B give split(A, B), and a third area C gives split(split(A, B), C).
					split.setLeftComponent(content.getComponent(0));
					tabs = createDockablePanel(areaId);
					split.setRightComponent(tabs);
					content.add(split);
					content.revalidate();
				}
				else
				{
					// The relative pane's slot is taken over: its index in its parent is
					// remembered, the pane moves into the new split's left side, and the split
					// goes in at that index. Example: docking C beside A in split(A, B) gives
					// split(split(A, C), B).
					Container relativPaneParent = relativPane.getParent();
					int index = AWTUtilities.getComponentIndex(relativPane);
					split.setLeftComponent(relativPane);
					tabs = createDockablePanel(areaId);
					split.setRightComponent(tabs);
					relativPaneParent.add(split, index);
					relativPaneParent.invalidate();
					relativPaneParent.validate();
				}
			}
		}
		return tabs;
	}
	
	private DockablePanel createDockablePanel(String areaId)
	{
		DockablePanel tabs = new DockablePanel();
		tabs.addTabListener(tabListener);
		// The name is what findPane matches areas by.
		tabs.setName(areaId);
		return tabs;
	}

	/**
	 * Liefert das Tabebene in dem sich der AreaContainer befindet.
	 * 
	 * @param areaId
	 *            String
	 * @param parent
	 *            JComponent
	 * @return DockablePanel
	 */
	private DockablePanel findPane(String areaId, JComponent parent)
	{
		// Depth-first search: in a split the left side is searched before the right, and a
		// DockablePanel matches only by a name equal to areaId.
		DockablePanel pane = null;
		if(parent instanceof JSplitPane)
		{
			pane = findPane(areaId, (JComponent) ((JSplitPane) parent).getLeftComponent());
			if(pane == null)
			{
				pane = findPane(areaId, (JComponent) ((JSplitPane) parent).getRightComponent());
			}
		}
		else if(parent instanceof DockablePanel)
		{
			if(parent.getName() != null && parent.getName().equals(areaId))
			{
				pane = (DockablePanel) parent;
			}
		}
		else
		{
			for(int i = 0; i < parent.getComponentCount(); i++)
			{
				pane = findPane(areaId, (JComponent) parent.getComponent(i));
			}
		}
		return pane;
	}

	/**
	 * Sucht nach einem WorkbenchEditor, der das Objekt verarbeitet
	 * 
	 * @param editedObject
	 *            Object
	 * @return WorkbenchEditor
	 */
	public WorkbenchEditor findEditor(Object editedObject)
	{
		// Editors match by equals on their data, so two distinct but equal objects share one
		// editor; a null editedObject never matches.
		return findEditor(editedObject, getContentArea());
	}

	/**
	 * Sucht nach einem WorkbenchEditor, der das Objekt verarbeitet
	 * 
	 * @param editedObject
	 *            Object
	 * @param parent
	 *            JComponent
	 * @return WorkbenchEditor
	 */
	private WorkbenchEditor findEditor(Object editedObject, JComponent parent)
	{
		WorkbenchEditor view = null;
		if(parent instanceof JSplitPane)
		{
			view = findEditor(editedObject, (JComponent) ((JSplitPane) parent)
					.getLeftComponent());
			if(view == null)
			{
				view = findEditor(editedObject, (JComponent) ((JSplitPane) parent)
						.getRightComponent());
			}
		}
		else if(parent instanceof DockablePanel)
		{
			DockablePanel tabs = (DockablePanel) parent;
			Component[] comps = tabs.getTabbedComponents();
			for(int i = 0; i < comps.length; i++)
			{
				Object comp = comps[i];
				if(comp instanceof WorkbenchEditor)
				{
					WorkbenchEditor<?> editor = (WorkbenchEditor<?>) comp;
					// Within one panel, a later matching tab overrides an earlier one.
					if(editedObject != null && editedObject.equals(editor.getData()))
					{
						view = editor;
					}
				}
			}
		}
		else
		{
			for(int i = 0; i < parent.getComponentCount(); i++)
			{
				view = findEditor(editedObject, (JComponent) parent.getComponent(i));
			}
		}
		return view;
	}

	/**
	 * @param comp
	 *            JComponent
	 * @return DockablePanel
	 */
	private DockablePanel getContainingTab(JComponent comp)
	{
		// Walks up from the component's parent to the nearest DockablePanel; null for a component
		// not docked in any panel.
		Component parent = comp.getParent();
		DockablePanel panel = null;
		while(parent != null)
		{
			if(parent instanceof DockablePanel)
			{
				panel = (DockablePanel) parent;
				break;
			}
			parent = parent.getParent();
		}
		return panel;
	}

	public List<WorkbenchView> getViews()
	{
		// Collects every WorkbenchView tab in tree order, the left side of each split before the
		// right.
		return getViews(null, getContentArea());
	}

	private List<WorkbenchView> getViews(List<WorkbenchView> views, JComponent parent)
	{
		// Only the outer call passes null; recursive calls append to the same list and ignore the
		// return value.
		if(views == null)
		{
			views = new ArrayList<WorkbenchView>();
		}
		if(parent instanceof JSplitPane)
		{
			getViews(views, (JComponent) ((JSplitPane) parent).getLeftComponent());
			getViews(views, (JComponent) ((JSplitPane) parent).getRightComponent());
		}
		else if(parent instanceof DockablePanel)
		{
			DockablePanel tabs = (DockablePanel) parent;
			Component[] comps = tabs.getTabbedComponents();
			for(int i = 0; i < comps.length; i++)
			{
				Object comp = comps[i];
				if(comp instanceof WorkbenchView)
				{
					views.add((WorkbenchView) comp);
				}
			}
		}
		else
		{
			for(int i = 0; i < parent.getComponentCount(); i++)
			{
				getViews(views, (JComponent) parent.getComponent(i));
			}
		}
		return views;
	}

	public WorkbenchView addView(String viewID, boolean closeable)
	{
		// Without an area id, each call on a non-empty layout docks the view in a new non-vertical
		// split at ratio 0.5.
		return addView(viewID, false, closeable);
	}

	/**
	 * Creates and adds the view with the given id
	 * @param viewID String
	 * @return WorkbenchView
	 */
	public WorkbenchView addView(String viewID, String areaId)
	{
		// Views added by area id are closeable; a missing area is created beside the whole layout
		// at ratio 0.5.
		return addView(viewID, areaId, null, 0.5, false, true);
	}

	/**
	 * Creates and adds the view with the given id
	 * @param viewID String
	 * @return WorkbenchView
	 */
	public WorkbenchView addView(String viewID, boolean vertical, boolean closeable)
	{
		return addView(viewID, null, null, 0.5, vertical, closeable);
	}
	
	/**
	 * Creates and adds the view with the given id
	 * @param viewID String
	 * @param areaId String
	 * @param relativAreaId String
	 * @param ratio double
	 * @param vertical boolean
	 * @return WorkbenchView
	 */
	public WorkbenchView addView(String viewID, String areaId, String relativAreaId, 
			double ratio, boolean vertical, boolean closeable)
	{
		WorkbenchView view = null;
		ExtensionPoint epoint = ExtensionManager.getExtensionPoint(VIEWS_EXT_POINT);
		List<Extension> extensions = epoint.getExtensions();
		
		// Every view element of every extension is checked; if several declare the same id, each
		// creates and docks its own view and the last one is returned.
		for(int i = 0; i < extensions.size(); i++)
		{
			List<Element> elements = extensions.get(i).getXml().selectElements("view");
			
			for(int j = 0; j < elements.size(); j++)
			{
				Element element = elements.get(j);
				if(viewID.equals(element.getAttribute("id")))
				{
					// Id and window are set before docking, that is before the view's title is
					// read for the tab label.
					view = (WorkbenchView) Workbench.createObjectInstance(element, "class");
					view.setId(viewID);
					view.init(this);
					addView(view, areaId, relativAreaId, ratio, vertical, closeable);
				}
			}
		}
		if (view == null)
			throw new IllegalArgumentException("No View with that ID is found. Check plugin.xml: " + viewID);
		return view;
	}

	/**
	 * Closes the given view, or the active view if none is given
	 */
	public void closeView(WorkbenchView view)
	{
		// With null the active view is closed; with no active view either, nothing happens.
		if(view == null)
		{
			view = getActiveView();
		}
		if(view != null)
		{
			DockablePanel panel = getContainingTab(view);
			panel.removeTabbedComponent(view);
			// Detached so later title changes no longer reach a removed tab.
			view.removeAttributeChangeListener(titleListener);
		}
	}

	/**
	 * Shared by every DockablePanel; keeps activeView and the view listeners in step with tab
	 * activation and closing.
	 */
	class TabListener implements DockableListener
	{
		public void tabActivated(DockableEvent evt)
		{
			WorkbenchView view = (WorkbenchView) evt.getTabbedComponent();
			// Activating the current view again fires nothing.
			if(view == activeView)
			{
				return;
			}
			ViewEvent vevent = new ViewEvent(this, view);
			for(int i = 0; i < viewListeners.size(); i++)
			{
				ViewListener l = viewListeners.get(i);
				l.viewActivated(vevent);
			}
			// Set after the listeners run, so during viewActivated getActiveView still returns the
			// previous view.
			activeView = view;
		}

		/* (non-Javadoc)
		 * @see de.bramezo.gui.DockableListener#isTabClosingAllowed(de.bramezo.gui.DockableEvent)
		 */
		@Override
		public boolean isTabClosingAllowed(DockableEvent evt)
		{
			// Only dirty editors are asked; other tabs close freely. Yes saves valid data or
			// blocks closing and shows the invalid data dialog, No discards the edits through
			// cancel, Cancel blocks closing.
			boolean closeAllowed = true;
			if(evt.getTabbedComponent() instanceof WorkbenchEditor)
			{
				WorkbenchEditor<?> editor = (WorkbenchEditor<?>) evt.getTabbedComponent();
				boolean dirty = editor.isDirty();
				if(dirty)
				{
					Localizer localizer = Localizer.getInstance("/localization/de.bramezo.trizia.ui");
					int ret = -1;
					// This form of showConfirmDialog offers Yes, No and Cancel.
					ret = JOptionPane.showConfirmDialog(WorkbenchWindow.this, localizer.getString("de.bramezo.trizia.ui.WorkbenchWindow.editorDirty.text"));
					if(ret == JOptionPane.CANCEL_OPTION)
					{
						closeAllowed = false;
					}
					else if(ret == JOptionPane.YES_OPTION)
					{
						if(editor.isDataValid())
						{
							editor.mainSave();
						}
						else
						{
							closeAllowed = false;
							editor.showInvalidDataDialog();
						}
					}
					else if(ret == JOptionPane.NO_OPTION)
					{
						editor.cancel();						
					}
				}
			}
			return closeAllowed;
		}

		/* (non-Javadoc)
		 * @see de.bramezo.gui.DockableListener#tabAdded(de.bramezo.gui.DockableEvent)
		 */
		@Override
		public void tabAdded(DockableEvent evt)
		{
		}

		/* (non-Javadoc)
		 * @see de.bramezo.gui.DockableListener#tabClosed(de.bramezo.gui.DockableEvent)
		 */
		@Override
		public void tabClosed(DockableEvent evt)
		{
			WorkbenchView view = (WorkbenchView) evt.getTabbedComponent();
			// The view is told it is closed and activeView is cleared before the listeners run, so
			// no listener sees a closed view as active.
			view.closed();
			if(view == activeView)
			{
				activeView = null;
			}

			ViewEvent vevent = new ViewEvent(this, view);
			for(int i = 0; i < viewListeners.size(); i++)
			{
				ViewListener l = viewListeners.get(i);
				l.viewClosed(vevent);
			}
		}

		/* (non-Javadoc)
		 * @see de.bramezo.gui.DockableListener#tabClosing(de.bramezo.gui.DockableEvent)
		 */
		@Override
		public void tabClosing(DockableEvent evt)
		{
		}

		/* (non-Javadoc)
		 * @see de.bramezo.gui.DockableListener#tabMoved(de.bramezo.gui.DockableEvent)
		 */
		@Override
		public void tabMoved(DockableEvent evt)
		{
		}
	}

	/**
	 * Applies the stored ratio the first time the split pane gets an ancestor and then unregisters
	 * itself, so later re-parenting, such as moving the split into a new split, does not reset the
	 * divider.
	 */
	class DividerSetter implements AncestorListener
	{
		public void ancestorAdded(AncestorEvent evt)
		{
			JSplitPane spane = (JSplitPane) evt.getComponent();
			Double dividerLocation = (Double) spane.getClientProperty("dividerLocation");
			// The double form takes a proportion of the pane's size; 0.5 puts the divider in the
			// middle.
			spane.setDividerLocation(dividerLocation.doubleValue());
			spane.removeAncestorListener(this);
		}

		public void ancestorMoved(AncestorEvent evt)
		{
		}

		public void ancestorRemoved(AncestorEvent evt)
		{
		}
	}

	class TitleListener implements AttributeChangeListener
	{
		/**
		 * Any attribute change, not only the title, relabels the tab.
		 */
		public void attributeChanged(AttributeChangeEvent evt)
		{
			WorkbenchView view = (WorkbenchView) evt.getSource();
			// Expects the view's grandparent to be its DockablePanel, the same nesting addEditor
			// relies on.
			DockablePanel pane = (DockablePanel) view.getParent().getParent();
			pane.setTitle(view, view.getTitle());
		}
	}
	
	class ComponentActivationListener implements AWTEventListener
	{
		public void eventDispatched(AWTEvent evt)
		{
			// Acts only on clicks inside this frame and activates the nearest WorkbenchView
			// ancestor of the clicked component; clicks outside any view are ignored.
			if(evt.getID() == MouseEvent.MOUSE_CLICKED)
			{
				Component comp = (Component) evt.getSource();
				if(SwingUtilities.getRoot(comp) == WorkbenchWindow.this)
				{
					Component parent = comp;
					while(parent != null && !(parent instanceof WorkbenchView))
					{
						parent = parent.getParent();
					}
					if(parent != null)
					{
						WorkbenchView view = (WorkbenchView) parent;
						WorkbenchWindow.this.setActiveView(view);
					}
				}
			}
		}
	}

	public WorkbenchEditor addEditor(String id, Object data)
	{
		// An editor already showing equal data is reused and brought to front instead of opening a
		// second one.
		WorkbenchEditor editor = findEditor(data);
		if(editor == null)
		{
			editor = (WorkbenchEditor) addView(id, EDITOR_AREA);
			// Lays out the new editor before setData runs.
			validate();
			editor.setData(data);
		}
		DockablePanel pane = (DockablePanel) editor.getParent().getParent();
		pane.setSelectedTab(editor);
		return editor;
	}
	
	/**
	 * The view must be docked in a DockablePanel. activeView is set before the tab is selected, so
	 * if that selection reaches tabActivated it returns early and no viewActivated event is fired.
	 */
	public void setActiveView(WorkbenchView view)
	{
		DockablePanel pane = getContainingTab(view);
		activeView = view;
		pane.setSelectedTab(activeView);
		// The selected tab is coloured with the look and feel's tree selection background.
		pane.setSelectedTabBackground(UIManager.getColor("Tree.selectionBackground"));
		pane.repaint();
	}

	/**
	 * @param l
	 *            ViewListener
	 */
	public void addViewListener(ViewListener l)
	{
		viewListeners.add(l);
	}

	/**
	 * @param l
	 *            ViewListener
	 */
	public void removeViewListener(ViewListener l)
	{
		viewListeners.remove(l);
	}
	
	/**
	 * @return WorkbenchView
	 */
	public WorkbenchView getActiveView()
	{
		return activeView;
	}

	public void saveActiveEditor()
	{
		// Only an active editor is saved; editorSaved is fired only after a save of valid data,
		// and invalid data shows the dialog instead.
		if(getActiveView() instanceof WorkbenchEditor<?>)
		{
			WorkbenchEditor<?> edit = (WorkbenchEditor<?>) getActiveView();
			if(edit.isDataValid())
			{
				edit.mainSave();
				ViewEvent evt = new ViewEvent(this, edit);
				for(int i = 0; i < viewListeners.size(); i++)
				{
					ViewListener l = viewListeners.get(i);
					l.editorSaved(evt);
				}
			}
			else
			{
				edit.showInvalidDataDialog();
			}
		}
	}
	
	class MenuComparator implements Comparator
	{
		/**
		 * Orders paths by their number of "/"-separated segments, fewer first; equal counts are
		 * compared segment by segment with compareTo at the first difference. Example: "a" sorts
		 * before "a/b", and "a/c" against "a/b" is positive, so "a/b" comes first; equal paths
		 * give 0.
		 */
		public int compare(Object o1, Object o2)
		{
			int result = 0;
			Element c1 = (Element) o1;
			Element c2 = (Element) o2;
			String p1 = c1.getAttribute("path");
			String p2 = c2.getAttribute("path");
			if(!p1.equals(p2))
			{
				String[] sa1 = p1.split("/");
				String[] sa2 = p2.split("/");
				if(sa2.length > sa1.length)
				{
					result = -1;
				}
				else if(sa2.length < sa1.length)
				{
					result = 1;
				}
				else
				{
					for(int i = 0; i < sa1.length; i++)
					{
						if(!sa1[i].equals(sa2[i]))
						{
							result = sa1[i].compareTo(sa2[i]);
							break;
						}
					}
				}
			}
			return result;
		}
	}

	public EToolBar getToolbar()
	{
		return toolbar;
	}

	public WorkbenchView getView(String id)
	{
		// Linear search over getViews; the first match in tree order wins, and null is returned
		// when none matches.
		WorkbenchView view = null;
		List<WorkbenchView> views = getViews();
		for(int i = 0; i < views.size(); i++)
		{
			if(views.get(i).getId().equals(id))
			{
				view = views.get(i);
				break;
			}
		}
		return view;
	}
}
