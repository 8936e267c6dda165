/*
 * Opens a Session from a name and password, and keeps a session alive by its GUID.
 */
package de.bramezo.authentication.rcp;

import de.bramezo.authentication.Session;
import de.bramezo.util.GUID;

public interface RemoteLogin
{
   Session login(String name, char[] password) throws Exception;
   void keepSessionAlive(GUID sessionId);
}
