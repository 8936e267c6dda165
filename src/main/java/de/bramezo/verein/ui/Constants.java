/*
 * Key names shared by the UI. The replication keys are used in the "application" configuration,
 * and the two alarm flags are read from the configuration named like PLUGIN_ID, where both default
 * to false.
 */
package de.bramezo.verein.ui;

public interface Constants extends de.bramezo.verein.Constants
{
	public String PLUGIN_ID = "de.bramezo.verein.ui";
	
	/**
	 * Keys in the "application" configuration.
	 */
	public static final String SERVER_NAME_KEY = "replication.server.name";
	public static final String SERVER_PORT_KEY = "replication.server.port";
	public static final String LISTEN_PORT_KEY = "replication.listen.port";

	public static final String BIRTHDAY_ALARM_ENABLED = "birthdayAlarm.enabled";
	public static final String GERAETE_ALARM_ENABLED = "geraeteAlarm.enabled";
}
