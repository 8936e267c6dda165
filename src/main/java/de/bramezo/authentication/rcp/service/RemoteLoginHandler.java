package de.bramezo.authentication.rcp.service;

import de.bramezo.authentication.Session;
import de.bramezo.authentication.SessionManager;
import de.bramezo.authentication.rcp.RemoteLogin;
import de.bramezo.remotecall.DefaultClientHandler;
import de.bramezo.util.GUID;

/**
 * Serves RemoteLogin: another installation or client logs in with a user of this installation.
 */
public class RemoteLoginHandler extends DefaultClientHandler implements RemoteLogin
{
	@Override
	public Session login(String name, char[] password) throws Exception
	{
		return ((RCPSessionManager) SessionManager.getInstance()).authenticateRemote(name, password);
	}

	@Override
	public void keepSessionAlive(GUID sessionId)
	{
		SessionManager.getInstance().keepSessionAlive(sessionId);
	}
}
