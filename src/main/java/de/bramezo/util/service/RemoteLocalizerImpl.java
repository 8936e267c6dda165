/*
 * Answers remote requests for localization files by reading a properties resource from the
 * classpath and returning its text decoded as UTF-8, or null when it is absent or unreadable.
 */
package de.bramezo.util.service;

import de.bramezo.log.Log;
import de.bramezo.remotecall.DefaultClientHandler;
import de.bramezo.util.rcp.RCPUtilities;

import java.io.InputStream;
import java.rmi.RemoteException;

public class RemoteLocalizerImpl extends DefaultClientHandler implements RemoteLocalizer
{
	private static final Log LOG = Log.getLogger(RemoteLocalizerImpl.class);

	@Override
	public String loadLocalizer(String basename) throws RemoteException
	{
		byte[] data = null;
		String props = null;
		try
		{
			// A basename without a leading slash resolves relative to this class's package.
			InputStream in = getClass().getResourceAsStream(basename+".properties");
			if(in!=null)
			{
				data = RCPUtilities.readAll(in);
				in.close();
				props = new String(data,"UTF-8");
			}
			else
			{
				LOG.debug("Remote Call for localization file failed: "+basename);
			}
		}
		catch(Exception e)
		{
			LOG.warn("",e);
		}
		return props;
	}
}
