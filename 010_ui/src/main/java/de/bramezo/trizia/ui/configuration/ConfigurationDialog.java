package de.bramezo.trizia.ui.configuration;

import de.bramezo.gui.CardPanel;
import de.bramezo.gui.TitledPanel;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ExtensionPoint;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.util.Localizer;
import de.bramezo.util.rcp.RCPUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Modal dialog with a tree of configuration pages built from extensions. OK saves every page that
 * was opened and Cancel cancels them; both close the dialog.
 */
public class ConfigurationDialog extends JDialog implements ActionListener
{
	private static final Logger LOG = Logger.getLogger(ConfigurationDialog.class.getName());
	
	private static final String CONFIGURATION_PAGES_EXT_POINT = "de.bramezo.trizia.ui.configurationPages";
	
	private JTree tree;
	private JButton ok;
	private JButton cancel;
	private CardPanel pagePanel;
	private TitledPanel titledPanel;
	
	public ConfigurationDialog(JFrame owner)
	{
		super(owner, true);
		createViews();
		// Selecting the first row shows a page at once. An empty tree leaves the right side blank.
		if(tree.getRowCount() > 0) tree.setSelectionRow(0);
		getRootPane().setDefaultButton(ok);
	}

	private void createViews()
	{
		JPanel content = new JPanel();
		content.setLayout(new BorderLayout());
		getContentPane().add(content);

		JSplitPane spane = new JSplitPane();
		spane.setDividerSize(6);
		spane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(spane, BorderLayout.CENTER);
		
		tree = new JTree();
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setCellRenderer(new ConfigTreeRenderer());
		JScrollPane scPane = new JScrollPane(tree);
		spane.setLeftComponent(scPane);
		// The root has an empty path and an empty id, so its full path is [""].
		TreeObject root = new TreeObject(null, new String[0], "", "", null);

		
		pagePanel = createPages(root);
		titledPanel = new TitledPanel();
		titledPanel.setComponent(new JScrollPane(pagePanel));
		spane.setRightComponent(titledPanel);
		tree.setModel(new DefaultTreeModel(root));
		
		Localizer localizer = Localizer.getInstance("/localization/de.bramezo.trizia.ui");
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEtchedBorder());
		content.add(buttonPanel, BorderLayout.SOUTH);
		ok= new JButton(localizer.getString("OK.text"));
		buttonPanel.add(ok);
		cancel = new JButton(localizer.getString("CANCEL.text"));
		buttonPanel.add(cancel);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		
		tree.addTreeSelectionListener(new ConfigurationPageSelectionListener());
	}

	/**
	 * Builds the page tree from the configuration page extensions.
	 * The pages themselves are created when first selected.
	 */
	private CardPanel createPages(TreeObject root)
	{
		CardPanel pagePanel = new CardPanel();
		pagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		ExtensionPoint epoint = ExtensionManager.getExtensionPoint(CONFIGURATION_PAGES_EXT_POINT);
		List<Extension> extensions = epoint.getExtensions();
		for(int i = 0; i < extensions.size(); i++)
		{
			List<Element> elements = extensions.get(i).getXml().getChildren();
			for(int j = 0; j < elements.size(); j++)
			{
				Element element = (Element)elements.get(j);
				String spath = element.getAttribute("path");
				
				String[] path = null;
				// "/".split("/") returns an empty array, so "/" is mapped to [""], the root's full
				// path. That makes such pages direct children of the root. "/general" splits into
				// ["", "general"].
				if(spath.equals("/")) path = new String[]{""};
				else path = spath.split("/");
				String classname = element.getAttribute("class");
				String name = element.getAttribute("name");
				String id = element.getAttribute("id");
				String pluginid = extensions.get(i).getPlugin().getId();
				// The display name is looked up in the bundle named after the plugin that
				// contributed the extension.
				Localizer local = Localizer.getInstance("/localization/" + pluginid);
				TreeObject tobject = new TreeObject(element, path, id, local.getString(name), classname);
				// The leading "" is dropped because it is the root's own id.
				root.addToPath(tobject, getSubpath(path));
			}
		}
		return pagePanel;
	}

	private String[] getSubpath(String[] path)
	{
		// path must have at least one element, otherwise the array size would be negative.
		String[] subpath = new String[path.length - 1];
		System.arraycopy(path, 1, subpath, 0, subpath.length);
		return subpath;
	}

	class ConfigurationPageSelectionListener implements TreeSelectionListener
	{
		@Override
		public void valueChanged(TreeSelectionEvent e)
		{
			TreeObject tobject = (TreeObject)e.getPath().getLastPathComponent();
			showConfigurationPage(tobject);
		}
	}
	
	class TreeObject implements TreeNode 
	{
		String classname;
		String[] path;
		String pageName;
		String id;
		ConfigurationPage page;
		private Element confElement;
		private TreeObject parent;
		private Vector children = new Vector(0);
		
		public TreeObject(Element conf, String[] path, String id, String name, String classname)
		{
			this.classname = classname;
			this.path = path;
			pageName = name;
			this.id = id;
			confElement = conf;
		}

		
		/**
		 * A node is attached where its path equals this node's full path. Otherwise the search
		 * descends by the first remaining segment. For example, path ["", "general"] under the
		 * root looks up or creates child "general" and is attached there with an empty subpath.
		 */
		public void addToPath(TreeObject tobject, String[] subpath)
		{
			if(Arrays.equals(getFullPath(), tobject.path)) 
			{
				children.add(tobject);
			}
			else
			{
				TreeObject to = getChild(subpath[0]);
				if(to != null) to.addToPath(tobject, getSubpath(subpath));
				else
				{
					// Intermediate node: the segment serves as both id and display name, and it
					// has no element or class.
					to = new TreeObject(null, getFullPath(), subpath[0], subpath[0], null);
					children.add(to);
					to.addToPath(tobject, getSubpath(subpath));
				}
			}
		}
		
		/**
		 * This node's path followed by its id. Path ["", "general"] with id "display" gives ["",
		 * "general", "display"].
		 */
		private String[] getFullPath()
		{
			String[] fullpath = (String[])RCPUtilities.resizeArray(path, path.length + 1);
			fullpath[path.length] = id;
			return fullpath;
		}

		private TreeObject getChild(String id)
		{
			TreeObject tobject = null;
			for(int i = 0; i < children.size(); i++)
			{
				TreeObject to = (TreeObject)children.get(i);
				// Returns the first child with a matching id.
				if(to.id.equals(id))
				{
					tobject = to;
					break;
				}
			}
			return tobject;
		}
		
		public String toString()
		{
			return pageName;
		}


		public Enumeration children()
		{
			return children.elements();
		}


		public boolean getAllowsChildren()
		{
			return true;
		}


		public TreeNode getChildAt(int childIndex)
		{
			return (TreeNode)children.get(childIndex);
		}


		public int getChildCount()
		{
			return children.size();
		}


		public int getIndex(TreeNode node)
		{
			return children.indexOf(node);
		}


		public TreeNode getParent()
		{
			return parent;
		}


		public boolean isLeaf()
		{
			return getChildCount() == 0;
		}


		/**
		 * Used as the card name. ["", "general", "display"] becomes "/general/display".
		 */
		public String getFullPathAsString()
		{
			StringBuffer buf = new StringBuffer();
			String[] path = getFullPath();
			for(int i = 0; i < path.length; i++)
			{
				if(i > 0) buf.append("/");
				buf.append(path[i]);
			}
			return buf.toString();
		}
	}

	class PageComparator implements Comparator 
	{
		public int compare(Object obj, Object obj1) 
		{
			int result = 0;
			Element c1 = (Element)obj;
			Element c2 = (Element)obj1;
			String p1 = c1.getAttribute("path");
			String p2 = c2.getAttribute("path");
			if(p1.equals(p2)) return 0;
			String[] sa1 = p1.split("/");
			String[] sa2 = p2.split("/");
			if(sa2.length > sa1.length) return -1;
			if(sa2.length < sa1.length) return 1;
			for(int i  = 0; i < sa1.length; i++)
			{
				if(!sa1[i].equals(sa2[i])) return sa1[i].compareTo(sa2[i]);
			}
			return result;
		}
		
	}

	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		if(o == ok)
		{
			TreeObject root = (TreeObject)tree.getModel().getRoot();
			saveRecursive(root);
		}
		else if(o == cancel)
		{
			TreeObject root = (TreeObject)tree.getModel().getRoot();
			cancelRecursive(root);
		}
		dispose();
	}

	/**
	 * Only pages that were shown have an instance, so unopened pages are never saved.
	 */
	private void saveRecursive(TreeObject tobject)
	{
		if(tobject.page != null)
		{
			tobject.page.save();
		}
		for(int i = 0; i < tobject.getChildCount(); i++)
		{
			TreeObject to = (TreeObject)tobject.getChildAt(i);
			saveRecursive(to);
		}
	}

	private void cancelRecursive(TreeObject tobject)
	{
		if(tobject.page != null)
		{
			tobject.page.cancel();
		}
		for(int i = 0; i < tobject.getChildCount(); i++)
		{
			TreeObject to = (TreeObject)tobject.getChildAt(i);
			cancelRecursive(to);
		}
	}

	private void showConfigurationPage(TreeObject tobject)
	{
		if(tobject.page == null)
		{
			// Pages are created on first selection and added under their full path string. Later
			// selections reuse the same instance.
			tobject.page = (ConfigurationPage)Workbench.createObjectInstance(tobject.confElement, "class");
			pagePanel.add((JComponent)tobject.page, tobject.getFullPathAsString());
		}
		// activate runs every time the page is shown, not only the first time.
		tobject.page.activate();
		pagePanel.showCard(tobject.getFullPathAsString());
		ConfigurationPage cpage = (ConfigurationPage)pagePanel.getCurrentComponent();
		titledPanel.setText(cpage.getHelpTitle());
	}
	
}
