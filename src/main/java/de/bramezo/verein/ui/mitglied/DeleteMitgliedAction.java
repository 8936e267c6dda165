/*
 * Workbench action that deletes the member open in the active editor, offered only for members
 * with a death or exit date. init registers it for session and view events. viewActivated decides
 * visibility from the permission and the member's dates, and viewClosed hides it. actionPerformed
 * counts the member's non-deleted function history entries and locks the member. It then calls
 * delete with whether such entries exist, stores the member and closes the editor.
 */
package de.bramezo.verein.ui.mitglied;

import de.bramezo.authentication.SessionEvent;
import de.bramezo.authentication.SessionListener;
import de.bramezo.authentication.SessionManager;
import de.bramezo.log.Log;
import de.bramezo.opa.ComplexCondition;
import de.bramezo.opa.Condition;
import de.bramezo.opa.ConditionGroup;
import de.bramezo.opa.EntityManager;
import de.bramezo.opa.Operator;
import de.bramezo.opa.PersistenceException;
import de.bramezo.trizia.ui.ViewEvent;
import de.bramezo.trizia.ui.ViewListener;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchView;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;
import de.bramezo.util.rcp.ObjectLock;
import de.bramezo.verein.Mitglied;
import de.bramezo.verein.funktionen.FunctionHistoryEntry;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JOptionPane;

public class DeleteMitgliedAction extends WorkbenchWindowAction implements SessionListener, ViewListener {
    private static final Log LOG = Log.getLogger(DeleteMitgliedAction.class);

    public DeleteMitgliedAction() {
        super(Localize.getString("DeleteMitgliedAction.title.text"));
        putValue(Action.SHORT_DESCRIPTION, Localize.getString("DeleteMitgliedAction.tooltip"));
        // Hidden until viewActivated finds a suitable editor.
        setVisible(false);
    }

    public void actionPerformed(ActionEvent event) {
        WorkbenchWindow window = Workbench.getActiveWindow();
        // Assumes the active view is a MitgliedEditor; viewActivated only makes the action visible
        // for such a view.
        MitgliedEditor view = (MitgliedEditor) window.getActiveView();
        Mitglied m = view.getData();
        EntityManager em = EntityManager.getDefaultEntityManager();
        try {
            em.startTransaction();
            ConditionGroup cgroup = new ConditionGroup();
            // Finds FunctionHistoryEntry rows for this member that are not marked deleted; only
            // their count is used below.
            Condition con = new Condition(null, "mitglied", Operator.EQUALS, m);
            cgroup.addCondition(con);
            con = new Condition(null, "deleted", Operator.EQUALS, false);
            cgroup.addCondition(con);
            ComplexCondition ccon = new ComplexCondition(em, FunctionHistoryEntry.class);
            ccon.setConditions(cgroup);
            List items = em.getByComplexCondition(ccon);
            //lock object
            ObjectLock.getInstance().lock(em.getCacheKey(m));
            LOG.debug("DELETING Mitglied: "+m);
            // Passes true when at least one history entry exists; what delete does with it is up
            // to Mitglied.
            m.delete(items.size() > 0);
            em.store(m, 0);
            em.closeTransaction();
            // The editor is closed only after the transaction is committed, and before the lock is
            // released.
            window.closeView(view);
            //unlock object
            ObjectLock.getInstance().unlock(em.getCacheKey(m), false);
            
        } catch (PersistenceException e) {
            LOG.error("", e);
            try {
                em.rollbackTransaction();
            } catch (PersistenceException e1) {
                LOG.error("", e1);
            }
            // Released here too, so a failed delete does not leave the member locked.
            ObjectLock.getInstance().unlock(em.getCacheKey(m), false);
            JOptionPane.showMessageDialog(view, Localize.getString("DeleteMitgliedAction.failed.text"), Localize.getString("save.failed.title.text"), JOptionPane.ERROR_MESSAGE);
        }
    }
    
    @Override
    public void init(WorkbenchWindow window) {
        // Without the view listener the action would never become visible.
        SessionManager.getInstance().addSessionListener(this);
        window.addViewListener(this);
    }

    /**
     * No reaction to session start or end; visibility changes through view events.
     */
    @Override
    public void sessionStarted(SessionEvent evt) {
    }

    @Override
    public void sessionInvalidated(SessionEvent evt) {
    }

    @Override
    public void viewActivated(ViewEvent evt) {
        // Without the permission, visibility stays as it was and only the tooltip changes to the
        // missing-permission text.
        boolean enabled = SessionManager.isAccessAllowed(Constants.READ_MITGLIED_PERMISSION);
        if(enabled) {
            WorkbenchView view = evt.getView();
            boolean activate = false;
            if(view instanceof MitgliedEditor) {
                Mitglied m = ((MitgliedEditor)view).getData();
                // e.g. a member with an exit date but no death date makes the action visible; one
                // with neither hides it.
                if(m.getVerstorbenAm().isNotNull() || m.getAustrittsdatum().isNotNull()) {
                    activate = true;
                }
            }
            setVisible(activate);
        } else {
            putValue(Action.SHORT_DESCRIPTION, Localize.getString("readMitgliedPermission.missing.text"));
        }
    }

    @Override
    public void viewClosed(ViewEvent evt) {
        // Any view closing hides the action until the next activation decides again.
        setVisible(false);
    }

    @Override
    public void editorSaved(ViewEvent evt) {
    }
}
