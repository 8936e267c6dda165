/*
 * Action that opens the device report. init registers it as a session listener. At each session
 * start it enables itself only for users with READ_GERAET permission and otherwise sets a tooltip
 * explaining the missing permission. Each trigger builds a new GeraeteBericht, whose constructor
 * does all the work.
 */
package de.bramezo.verein.ui.geraet;

import de.bramezo.authentication.SessionEvent;
import de.bramezo.authentication.SessionListener;
import de.bramezo.authentication.SessionManager;
import de.bramezo.trizia.ui.WorkbenchWindow;
import de.bramezo.trizia.ui.actions.WorkbenchWindowAction;
import de.bramezo.util.Localizer;
import de.bramezo.verein.ui.Constants;
import de.bramezo.verein.ui.Localize;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class GeraeteBerichtAction extends WorkbenchWindowAction implements SessionListener
   {
   public GeraeteBerichtAction()
      {
      // The label comes from the "de.bramezo.verein.ui" localization bundle with no arguments.
      super(Localizer.getInstance("/localization/de.bramezo.verein.ui").getString("GeraeteBerichtAction.text", new String[0]));
      }
   
   @Override
   public void actionPerformed(ActionEvent e)
      {
      // The instance is not kept; its constructor loads, renders and shows the report.
      new GeraeteBericht();
      }
   
   @Override
   public void init(WorkbenchWindow window)
      {
      SessionManager.getInstance().addSessionListener(this);
      }
   
   @Override
   public void sessionStarted(SessionEvent evt)
      {
      boolean enabled = SessionManager.isAccessAllowed(Constants.READ_GERAET_PERMISSION);
      setEnabled(enabled);
      // Setting null clears a missing-permission tooltip left over from an earlier session.
      if (enabled)
         putValue(Action.SHORT_DESCRIPTION, null);
      else
         putValue(Action.SHORT_DESCRIPTION, Localize.getString("readGeraetPermission.missing.text"));
      }
   
   /**
    * Ending a session leaves the enabled state as it was last set.
    */
   @Override
   public void sessionInvalidated(SessionEvent evt)
      {
      }
   }
