/*
 * Builds Swing Actions from configuration elements: each "action" child of each given element is
 * instantiated reflectively and given its id, menu path, toolbar path and, when present, a
 * localized tooltip, icon and keyboard accelerator. Text keys are resolved through the declaring
 * plugin's localization bundle, and icon paths through that plugin's resources. Actions are
 * returned in configuration order, then child order.
 */
package de.bramezo.trizia.ui;

import de.bramezo.log.Log;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.Plugin;
import de.bramezo.util.Localizer;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class WorkbenchUtilities
{
    private static final Log LOG = Log.getLogger(WorkbenchUtilities.class);

    public static List<Action> createActions(List<Element> configs, JComponent target)
    {
        List<Action> actions = new ArrayList<Action>();
        for (int i = 0; i < configs.size(); i++)
        {
            List<Element> actionElements = configs.get(i).getChildsByName("action");

            for (int j = 0; j < actionElements.size(); j++)
            {
                Element actionElement = actionElements.get(j);
                Plugin plugin = ExtensionManager.getDeclaringPlugin(actionElement);
                // One localizer per action, chosen by the plugin that declared that element, so
                // actions from different plugins use their own bundles.
                final Localizer localizer = Localizer.getInstance("/localization/" + plugin.getId());
                // If instantiation fails, createObjectInstance returns null and the next putValue
                // throws NullPointerException.
                Action action = (Action) Workbench.createObjectInstance(actionElement, "class");
                action.putValue("id", actionElement.getAttribute("id"));
                action.putValue("menuPath", actionElement.getAttribute("menuPath"));
                action.putValue("toolbarPath", actionElement.getAttribute("toolbarPath"));
                String tooltip = actionElement.getAttribute("tooltip");
                if(tooltip != null)
                {
                    // The tooltip attribute is a localization key, looked up with no substitution
                    // arguments.
                    action.putValue(Action.SHORT_DESCRIPTION, localizer.getString(tooltip, new String[0]));
                }
                String iconname = actionElement.getAttribute("icon");
                if (iconname != null)
                {
                    // The icon attribute is likewise a key; its localized value is the resource
                    // path handed to the plugin.
                    String iconpath = localizer.getString(iconname, new String[0]);
                    if (iconpath != null)
                    {
                        URL url = plugin.getResource(iconpath);
                        if (url == null)
                        {
                            // A missing resource only logs a warning; the action is still added,
                            // without an icon.
                            LOG.warn("Could not find icon for Action: " + action.getValue("id") + "; " + iconname);
                        }
                        else
                        {
                            action.putValue(Action.SMALL_ICON, new ImageIcon(url));
                        }
                    }
                }
                actions.add(action);

                String shortcut = actionElement.getAttribute("shortcut");
                if (shortcut != null)
                {
                    // The text follows KeyStroke's string syntax such as "control S"; text it
                    // cannot parse yields null, which is stored as the accelerator.
                    KeyStroke keyStroke = KeyStroke.getKeyStroke(shortcut);
                    action.putValue(Action.ACCELERATOR_KEY, keyStroke);
                }
            }
        }
        return actions;
    }
}
