/*
 * Action that opens the device editor on a new, empty Geraet in the active workbench window. At
 * each session start it enables itself only for users with WRITE_GERAET permission. It switches
 * its tooltip between a normal hint and a missing-permission text.
 */
package de.bramezo.verein.ui.geraet;

import de.bramezo.authentication.SessionEvent;
import de.bramezo.authentication.SessionListener;
import de.bramezo.authentication.SessionManager;
import de.bramezo.trizia.ui.Workbench;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;
import de.bramezo.verein.geraet.Geraet;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class NewGeraetAction extends WorkbenchWindowAction implements SessionListener
   {
   public NewGeraetAction()
      {
      super(Localize.getString("NewGeraetAction.title.text"));
      }

   @Override
   public void actionPerformed(ActionEvent arg0)
      {
      WorkbenchWindow window = Workbench.getActiveWindow();
      // The editor receives a fresh Geraet with no fields set.
      Geraet geraet = new Geraet();
      // GeraetEditor.ID selects which editor type the window opens for this object.
      window.addEditor(GeraetEditor.ID, geraet);
      }

   @Override
   public void init(WorkbenchWindow window)
      {
      // Registration makes sessionStarted update the enabled state and tooltip at every session
      // start.
      SessionManager.getInstance().addSessionListener(this);
      }
   
   @Override
   public void sessionStarted(SessionEvent evt)
      {
      boolean enabled = SessionManager.isAccessAllowed(Constants.WRITE_GERAET_PERMISSION);
      setEnabled(enabled);
      if (enabled)
         {
         putValue(Action.SHORT_DESCRIPTION, Localize.getString("NewGeraetAction.tooltip"));
         }
      else
         {
         putValue(Action.SHORT_DESCRIPTION, Localize.getString("writeGeraetPermission.missing.text"));
         }
      }

   /**
    * Ending a session leaves the enabled state and tooltip as they were last set.
    */
   @Override
   public void sessionInvalidated(SessionEvent evt)
      {
      }
   }
