/*
 * Modal settings dialog with a tree of pages on the left and the selected page on the right,
 * inside a titled, scrollable card panel. createPages reads each child element of extensions at
 * the configuration-pages extension point and files it into the tree by its slash-separated path,
 * adding placeholder nodes for path segments that have no node yet. A page is instantiated only on
 * first selection and added as a card keyed by its full path string. OK saves and Cancel cancels
 * every page instantiated so far by walking the tree, and either button then disposes the dialog.
 */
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
        // Modal, so the caller's setVisible blocks until dispose.
        super(owner, true);
        createViews();
        // The selection listener is already attached in createViews, so selecting the first row
        // loads and shows its page at once; with no pages the tree stays empty.
        if(tree.getRowCount() > 0)
        {
            tree.setSelectionRow(0);
        }
        // Pressing Enter in the dialog triggers OK.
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

        // The root has no path and an empty id, so its full path is one empty segment, the same
        // array that a page declared at path / gets.
        TreeObject root = new TreeObject(null, new String[] {}, "", "", null);
        pagePanel = createPages(root);
        titledPanel = new TitledPanel();
        titledPanel.setComponent(new JScrollPane(pagePanel));
        
        spane.setRightComponent(titledPanel);

        tree.setModel(new DefaultTreeModel(root));
        Localizer localizer = Localizer.getInstance("/localization/de.bramezo.trizia.ui");

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEtchedBorder());
        content.add(buttonPanel, BorderLayout.SOUTH);
        ok = new JButton(localizer.getString("OK.text"));
        buttonPanel.add(ok);
        cancel = new JButton(localizer.getString("CANCEL.text"));
        buttonPanel.add(cancel);
        ok.addActionListener(this);
        cancel.addActionListener(this);
        
        tree.addTreeSelectionListener(new ConfigurationPageSelectionListener());
    }

    private CardPanel createPages(TreeObject root)
    {
        CardPanel pagePanel = new CardPanel();
        pagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        ExtensionPoint epoint = ExtensionManager.getExtensionPoint(CONFIGURATION_PAGES_EXT_POINT);
        List<Extension> extensions = epoint.getExtensions();
        for (int i = 0; i < extensions.size(); i++)
        {
            List<Element> elements = extensions.get(i).getXml().getChildren();
            for (int j = 0; j < elements.size(); j++)
            {
                Element element = elements.get(j);
                String spath = element.getAttribute("path");
                String[] path = null;
                // For / alone, split would return an empty array, so the root path is written as a
                // single empty segment. Other paths keep the leading empty segment that split
                // gives: /general/display becomes empty, general, display.
                if (spath.equals("/"))
                {
                    path = new String[]
                    { "" };
                }
                else
                {
                    path = spath.split("/");
                }

                String classname = element.getAttribute("class");
                String name = element.getAttribute("name");
                String id = element.getAttribute("id");

                String pluginid = extensions.get(i).getPlugin().getId();
                // The page label is looked up by its name attribute in the localization bundle
                // named after the contributing plug-in.
                Localizer local = Localizer.getInstance("/localization/"+pluginid);
                String pageName = local.getString(name);

                TreeObject tobject = new TreeObject(element, path, id, pageName, classname);
                // The leading empty segment stands for the root itself, so only the remaining
                // segments are walked.
                root.addToPath(tobject, getSubpath(path));
            }
        }
        return pagePanel;
    }

    /**
     * Drops the first element; a one-element array gives an empty array.
     */
    private String[] getSubpath(String[] path)
    {
        String[] subpath = new String[path.length - 1];
        System.arraycopy(path, 1, subpath, 0, subpath.length);
        return subpath;
    }

    class ConfigurationPageSelectionListener implements TreeSelectionListener
    {
        @Override
        public void valueChanged(TreeSelectionEvent e)
        {
            // The model holds only TreeObject nodes, so the last component of the selected path is
            // the chosen node.
            TreeObject tobject = (TreeObject) e.getPath().getLastPathComponent();
            showConfigurationPage(tobject);
        }
    }

    
    /**
     * Tree node for either a contributed page or a placeholder standing for one path segment.
     * Placeholders and the root have no configuration element and never get a page.
     */
    class TreeObject implements TreeNode
    {
        String classname;
        String[] path;
        String pageName;
        String id;
        /**
         * Created on first selection and reused afterwards; null until then.
         */
        ConfigurationPage page;
        private Element confElement;
        
        public TreeObject(Element conf, String[] path, String id, String name, String classname)
        {
            this.classname = classname;
            this.path = path;
            this.pageName = name;
            this.id = id;
            this.confElement = conf;
        }

        private TreeObject parent;
        /**
         * Children in insertion order, which is also their display order.
         */
        private Vector children = new Vector(0);
        
        /**
         * Adds tobject below this node when this node's full path equals tobject's path. Otherwise
         * it descends into the child named by the first remaining segment, creating a placeholder
         * child if none exists. For example, a page with path /general fails at the root, whose
         * full path is just the empty segment. It then moves to the root's child with id general,
         * whose full path (empty, general) matches, so the page becomes that child's child.
         */
        public void addToPath(TreeObject tobject, String[] subpath)
        {
            if(Arrays.equals(getFullPath(), tobject.path))
                children.add(tobject);
            else
            {
                TreeObject to = getChild(subpath[0]);
                if(to != null)
                {
                    to.addToPath(tobject, getSubpath(subpath));
                }
                else
                {
                    // The placeholder uses the segment as both id and label and sits at this
                    // node's full path.
                    to = new TreeObject(null, getFullPath(), subpath[0], subpath[0], null);
                    children.add(to);
                    to.addToPath(tobject, getSubpath(subpath));
                }
            }
        }
        /**
         * This node's path followed by its own id; a node with id display under path (empty,
         * general) yields (empty, general, display).
         */
        private String[] getFullPath()
        {
            String[] fullpath = (String[]) RCPUtilities.resizeArray(path, path.length + 1);
            fullpath[path.length] = id;
            return fullpath;
        }
        /**
         * Returns the first child whose id equals the given one, or null.
         */
        private TreeObject getChild(String id)
        {
            TreeObject tobject = null;
            for(int i=0; i<children.size(); i++)
            {
                TreeObject to = (TreeObject)children.get(i);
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
        @Override
        public Enumeration children()
        {
            return children.elements();
        }
        @Override
        public boolean getAllowsChildren()
        {
            return true;
        }
        @Override
        public TreeNode getChildAt(int childIndex)
        {
            return (TreeNode) children.get(childIndex);
        }
        @Override
        public int getChildCount()
        {
            return children.size();
        }
        @Override
        public int getIndex(TreeNode node)
        {
            return children.indexOf(node);
        }
        @Override
        public TreeNode getParent()
        {
            return parent;
        }
        @Override
        public boolean isLeaf()
        {
            if(getChildCount() == 0)
                return true;
            return false;
        }
        /**
         * Joins the full path with slashes, so (empty, general, display) gives /general/display;
         * this string is the key of the page's card.
         */
        public String getFullPathAsString()
        {
            StringBuffer buf = new StringBuffer();
            String[] path = getFullPath();
            for(int i=0; i<path.length; i++)
            {
                if(i > 0)
                    buf.append("/");
                buf.append(path[i]);
            }
            return buf.toString(); 
        }
    }

    /**
     * Orders config elements by their path attribute: paths with fewer segments come first, paths
     * with equal counts are ordered by the first differing segment compared as strings, and equal
     * paths compare as 0. For example, /a precedes /a/b (2 versus 3 segments), and /a/c precedes
     * /a/x.
     */
    class PageComparator implements Comparator
    {
        @Override
        public int compare(Object obj, Object obj1)
        {
            int result = 0;
            Element c1 = (Element) obj;
            Element c2 = (Element) obj1;
            String p1 = c1.getAttribute("path");
            String p2 = c2.getAttribute("path");
            if (!p1.equals(p2))
            {
                String[] sa1 = p1.split("/");
                String[] sa2 = p2.split("/");
                if (sa2.length > sa1.length)
                    result = -1;
                else if (sa2.length < sa1.length)
                    result = 1;
                else
                {
                    for (int i = 0; i < sa1.length; i++)
                    {
                        if (!sa1[i].equals(sa2[i]))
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

    /**
     * Only pages already instantiated, that is, selected at least once, are saved or cancelled.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object o = e.getSource();
        if(o == ok)
        {
            TreeObject root = (TreeObject) tree.getModel().getRoot();
            saveRecursive(root);
        }
        else if(o == cancel)
        {
            TreeObject root = (TreeObject) tree.getModel().getRoot();
            cancelRecursive(root);
        }
        dispose();
    }

    /**
     * Pre-order walk: a node's page is handled before its children's pages.
     */
    private void saveRecursive(TreeObject tobject)
    {
        if(tobject.page != null)
        {
            tobject.page.save();
        }
        for(int i=0; i<tobject.getChildCount(); i++)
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
        for(int i=0; i<tobject.getChildCount(); i++)
        {
            TreeObject to = (TreeObject)tobject.getChildAt(i);
            cancelRecursive(to);
        }
    }

    private void showConfigurationPage(TreeObject tobject)
    {
        // A placeholder node of a path segment has no page; the shown page stays.
        if(tobject.confElement == null)
        {
            return;
        }
        // The first display creates the page from the class attribute and adds it as a card under
        // its full path string, so later selections reuse the same instance and keep its edits.
        if(tobject.page == null)
        {
            tobject.page = (ConfigurationPage)Workbench.createObjectInstance(tobject.confElement, "class");
            pagePanel.add((JComponent)tobject.page, tobject.getFullPathAsString());
        }
        // activate runs on every display, before the card is shown.
        tobject.page.activate();
        pagePanel.showCard(tobject.getFullPathAsString());
        // The current card is the page just shown, so the title comes from it.
        ConfigurationPage cpage = (ConfigurationPage)pagePanel.getCurrentComponent();
        titledPanel.setText(cpage.getHelpTitle());
    }
}
