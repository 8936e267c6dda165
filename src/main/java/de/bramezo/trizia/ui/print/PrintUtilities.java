/*
 * Collects printable documents declared in every classpath properties file named after the given
 * resource, plus the files in a local directory of that same name, and lets the user choose one.
 * Each properties entry maps a resource path to a display name with an optional ";priority"
 * suffix, and the owning plugin is derived from the properties file's URL. Entries are merged in a
 * map keyed by path before being sorted by name. A dialog opens only when there is more than one
 * candidate; the result is null when there are none or no row is chosen.
 */
package de.bramezo.trizia.ui.print;

import de.bramezo.gui.selection.DefaultSelectionModel;
import de.bramezo.gui.selection.SelectionDialog;
import de.bramezo.log.Log;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.Plugin;
import de.bramezo.trizia.ui.Localize;
import de.bramezo.trizia.ui.Workbench;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PrintUtilities
{
    private static Log LOG = Log.getLogger(PrintUtilities.class);

    public static PrintDocument selectPrintableDocument(String resourceName) throws IOException
    {
        PrintDocument selectedFile = null;
        // Keyed by resource path, so the same path declared by several properties files collapses
        // to one document.
        Map<String, PrintDocument> all = new HashMap<String, PrintDocument>();
        Enumeration<URL> urls = PrintUtilities.class.getClassLoader().getResources(resourceName + ".properties");
        while (urls.hasMoreElements())
        {
            Properties props = new Properties();
            URL url = urls.nextElement();
            InputStream in = url.openStream();
            props.load(in);
            in.close();
            // The plugin name is taken from the URL path; an "out" directory sits one level deeper
            String[] tmp = url.toString().split("/");
            // For example ".../foo_bar/res/print.properties" yields "foo_bar" here.
            String pluginname = tmp[tmp.length - 3];
            if (pluginname.equals("out"))
            {
                pluginname = tmp[tmp.length - 4];
            }
            // Only the text before the first underscore is kept as the plugin name, so "foo_bar"
            // becomes "foo".
            tmp = pluginname.split("_");
            pluginname = tmp[0];
            for (Object key : props.keySet())
            {
                String path = (String) key;
                String name = props.getProperty(path);
                int prio = 0;
                // A value such as "Invoice;5" gives name "Invoice" and priority 5; without a
                // semicolon the priority stays 0, and a non-numeric suffix makes parseInt throw.
                if (name.contains(";"))
                {
                    tmp = name.split(";");
                    name = tmp[0];
                    prio = Integer.parseInt(tmp[1]);
                }
                Plugin plugin = ExtensionManager.getPlugin(pluginname);
                PrintDocument document = new PrintDocument(pluginname, plugin.getResource(path), name);
                document.setPriority(prio);
                PrintDocument doc = all.get(path);
                // With equal priorities the entry seen first is kept; a later one must be strictly
                // higher to replace it.
                if (doc == null || document.getPriority() > doc.getPriority())
                {
                    all.put(path, document);
                }
            }
        }
        // The directory is resolved against the process's working directory.
        File baseDir = new File(resourceName);
        if (baseDir.exists())
        {
            File[] files = baseDir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                File f = files[i];
                PrintDocument doc = new PrintDocument(null, f.toURI().toURL(), null);
                String path = f.getPath().replace('\\', '/');
                // Local files are put without a priority check, so they replace any classpath
                // entry stored under the same key.
                all.put(path, doc);
            }
        }
        List<PrintDocument> docs = new ArrayList<PrintDocument>();
        docs.addAll(all.values());
        Collections.sort(docs, new Comparator<PrintDocument>()
        {
            @Override
            public int compare(PrintDocument o1, PrintDocument o2)
            {
                return o1.getName().compareTo(o2.getName());
            }
        });
        if (docs.size() > 1)
        {
            DefaultSelectionModel<PrintDocument> model = new DefaultSelectionModel<PrintDocument>(Localize.getString("selectPrintableDocument.header.text"),
                    PrintDocument.class);
            model.setData(docs);
            SelectionDialog<PrintDocument> dlg = new SelectionDialog<PrintDocument>(Workbench.getActiveWindow(), model);
            dlg.setCellRenderer(PrintDocument.class, new DocumentRenderer());
            dlg.setSingleSelection(true);
            dlg.setVisible(true);
            // The selected row indexes into docs because the dialog model was given that same
            // sorted list.
            int row = dlg.getSelectedRow();
            if (row >= 0)
            {
                selectedFile = docs.get(row);
            }
        }
        else if (docs.size() == 1)
        {
            selectedFile = docs.get(0);
        }
        return selectedFile;
    }
}
