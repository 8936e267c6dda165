/*
 * Remote interface through which clients fetch localization text by base name.
 */
package de.bramezo.util.service;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface RemoteLocalizer extends Remote
{
	String loadLocalizer(String basename)	throws RemoteException;
}
