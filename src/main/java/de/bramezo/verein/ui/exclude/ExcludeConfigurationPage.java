/*
 * Lets users maintain exclude lists, each a set of members tied to a type; without the admin
 * permission the page is shown disabled. activate builds the view once and loads every stored
 * ExcludeList into a combo box. It also adds a new, unsaved list for each excludelist type
 * declared on the extension point that no stored list has. Selecting a list binds the member list
 * below to that list's members, and ADD and REMOVE edit the selected list and record it in
 * changed. save stores every recorded list in one transaction and then applies their values, while
 * cancel resets them.
 */
package de.bramezo.verein.ui.exclude;

import de.bramezo.authentication.Constants;
import de.bramezo.authentication.SessionManager;
import de.bramezo.gui.PartitionedPanel;
import de.bramezo.gui.SwingUtils;
import de.bramezo.log.Log;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.Element;
import de.bramezo.trizia.Extension;
import de.bramezo.trizia.ExtensionManager;
import de.bramezo.trizia.ExtensionPoint;
import de.bramezo.trizia.ui.configuration.AbstractConfigurationPage;
import de.bramezo.util.Localizer;
import de.bramezo.validation.ValidationUtilities;
import de.bramezo.validation.ui.VModifiableList;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.exclude.ExcludeList;
import de.bramezo.verein.ui.Localize;
import de.bramezo.verein.ui.mitglied.MitgliedRenderer;
import de.bramezo.verein.ui.mitglied.SearchMitgliedAction;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

public class ExcludeConfigurationPage extends AbstractConfigurationPage implements ActionListener
{
    private static final Log LOG = Log.getLogger(ExcludeConfigurationPage.class);
    private VModifiableList<Mitglied> excludelist;
    /**
     * Lists with unsaved edits: new lists created for extension types and any list touched by ADD
     * or REMOVE. save stores and applies them, cancel resets them.
     */
    private Set<ExcludeList> changed = new HashSet();
    private JComboBox<ExcludeList> excludeListen;
    private PartitionedPanel contentPanel;
    private JComponent verticalGlue;
        

    @Override
    public void cancel()
    {
        // After the superclass cancel, each recorded list is reset, which discards member
        // additions and removals made since the last apply.
        super.cancel();
        for(ExcludeList exl : changed)
        {
            ValidationUtilities.resetValidateableObjects(exl);
        }        
    }
    
    public void save()
    {
        EntityManager em = EntityManager.getDefaultEntityManager();
        try
        {
            // All recorded lists are stored in one transaction, and values are applied only after
            // it closes; on any failure the lists keep their pending values and the error dialog
            // is shown instead.
            em.startTransaction();
            for(ExcludeList exl : changed)
            {
                em.store(exl, Integer.MAX_VALUE);
            }
            em.closeTransaction();
            for(ExcludeList exl : changed)
            {
                ValidationUtilities.applyValidateableObjects(exl);
            }
        }
        catch(Exception ex)
        {
            LOG.error("Unable to load ExcludeList", ex);
            try
            {
                em.rollbackTransaction();
            }
            catch(PersistenceException e)
            {
                LOG.error("", ex);
            }   
            JOptionPane.showMessageDialog(this, Localize.getString("save.failed.text"), Localize.getString("ExcludeConfigurationPage.name"), JOptionPane.ERROR_MESSAGE);
        }        
    }
    
    public void activate()
    {
        // The page is built and loaded only on the first activation; later calls keep the combo
        // contents and any unsaved edits.
        if(contentPanel != null)
        {
            return;
        }
        createViews();
        // Without the admin permission the whole page is disabled, combo and member list included,
        // but the lists below are still loaded for viewing.
        if(!SessionManager.isAccessAllowed(Constants.ADMIN_PERMISSION))
        {
            SwingUtils.setEnabledRecursive(this, false);
        }
        
        EntityManager em = EntityManager.getDefaultEntityManager();
        try
        {
            em.startTransaction();
            // Stored lists are read with an empty condition and a limit of Integer.MAX_VALUE.
            // Adding the first item to the empty combo selects it and fires an action event, so
            // actionPerformed binds the member list to it at once.
            List<ExcludeList> list = em.getByConditionAsList(ExcludeList.class, "", null, 0, Integer.MAX_VALUE);
            for(ExcludeList lg : list)
            {
                excludeListen.addItem(lg);
            }
            em.closeTransaction();
            ExtensionPoint extPoint = ExtensionManager.getExtensionPoint(de.bramezo.verein.Constants.EXCLUDELIST_EXT_POINT);
            List<Extension> elist = extPoint.getExtensions();
            for(Extension ext : elist)
            {
                List<Element> nlist = ext.getXml().getChildsByName("excludelist");
                Localizer.getInstance("/localization/" + ext.getPlugin().getId());
                for(int i = 0 ; i < nlist.size() ; i++)
                {
                    Element node = nlist.get(i);
                    String type = node.getAttribute("type");
                    boolean exists = false;
                    // A declared type counts as present only if a stored list has an equal type;
                    // for example, stored types A and B with declared types A and C create one new
                    // list, for C.
                    for(ExcludeList lg : list)
                    {
                        if(lg.getType().equals(type))
                        {
                            //Already exists
                            exists = true;
                            break;
                        }
                    }
                    if(!exists)
                    {
                        ExcludeList el = new ExcludeList();
                        el.setType(type);
                        // The new list goes into changed so the next save stores it even if no
                        // member is ever added.
                        changed.add(el);
                        excludeListen.addItem(el);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // A failure while loading or reading extensions is logged and the transaction rolled
            // back; the combo keeps whatever items were added before the failure.
            LOG.error("Unable to load ExcludeList", ex);
            try
            {
                em.rollbackTransaction();
            }
            catch(PersistenceException e)
            {
                LOG.error("", ex);
            }   
        }
    }

    private void createViews()
    {
        if(contentPanel != null)
        {
            return;
        }
        // A one-cell grid layout lets contentPanel fill the whole page.
        setLayout(new GridLayout(1, 1));
        
        contentPanel = new PartitionedPanel(1);
        contentPanel.setIndentSize(5);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        excludeListen = new JComboBox<ExcludeList>();
        excludeListen.setRenderer(new ExcludeListRenderer());
        // The page listens to both the combo and the member list, and actionPerformed tells them
        // apart by event source.
        excludeListen.addActionListener(this);
        contentPanel.add(excludeListen, 2, 1, 1, 0.0, 0.0);
        excludelist = new VModifiableList();
        excludelist.setCellRenderer(new MitgliedRenderer());
        contentPanel.setAnchor(GridBagConstraints.NORTH);
        contentPanel.add(excludelist, 1, 1, 1, 1.0, 1.0);
        excludelist.addActionListener(this);
        // With the edit button hidden, the member list offers only adding and removing, the two
        // commands handled in actionPerformed.
        excludelist.setEditButtonVisible(false);        
        add(contentPanel);
    }

    public String getHelpTitle()
    {
        return Localize.getString("ExcludeConfigurationPage.helptitle.text");
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == excludeListen)
        {
            ExcludeList exl = (ExcludeList) excludeListen.getSelectedItem();
            // Rebinds the member list to the newly selected list's members; edits to the
            // previously shown list stay in that list and in changed.
            excludelist.setValidateableObject(exl.getMitglieder());
        }
        if(e.getSource() == excludelist)
        {
            if("ADD".equals(e.getActionCommand()))
            {
                // Members picked in the search dialog are added to the list shown in the combo,
                // which is then marked for saving.
                List<Mitglied> mitglieder = SearchMitgliedAction.searchMitglieder(false, false);
                ExcludeList exl = (ExcludeList) excludeListen.getSelectedItem();
                for(Mitglied m : mitglieder)
                {
                    exl.add(m);
                }
                changed.add(exl);
            }
            else if("REMOVE".equals(e.getActionCommand()))
            {
                ExcludeList exl = (ExcludeList) excludeListen.getSelectedItem();
                // Removes the members currently highlighted in the member list from the selected
                // exclude list.
                List<Mitglied> mitglieder = excludelist.getSelectedValuesList();
                for(Mitglied m : mitglieder)
                {
                    exl.remove(m);
                }                
                changed.add(exl);
            }
        }
    }
}
