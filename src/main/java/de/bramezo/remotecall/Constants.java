/*
 * Values both ends of a remote call share: the socket timeout and the markers framing a streamed
 * result.
 */
package de.bramezo.remotecall;

public interface Constants {
	public static final String PLUGIN_ID = Constants.class.getName();
	/**
	 * Default socket timeout in Milliseconds (2 Minutes).
	 */
	public static final int defaultTimeout = 120000;

	public static final String INPUTSTREAM_MARKER = "xx__inputStreamMarker";
	public static final byte[] INPUTSTREAM_END_MARKER = new byte[]{0,2,5,0,7};
}
