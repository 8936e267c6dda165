package de.bramezo.replication;

import java.io.Serializable;

/**
 * Names an installation to its replication partner: its program version, the version of the
 * replicated data ("major.minor"; only installations with equal ones replicate) and its own
 * identifier.
 */
public class SystemIdentifier implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String version;

	private String replicateVersion;

	private String identifier;

	public SystemIdentifier()
	{
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getReplicateVersion()
	{
		return replicateVersion;
	}

	public void setReplicateVersion(String replicateVersion)
	{
		this.replicateVersion = replicateVersion;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(String identifier)
	{
		this.identifier = identifier;
	}
}
