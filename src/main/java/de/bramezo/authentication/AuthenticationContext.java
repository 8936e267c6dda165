package de.bramezo.authentication;

import de.bramezo.util.GUID;

import java.io.Serializable;

/**
 * The realm that users, roles, permissions and the club (Verein) belong to.
 */
public class AuthenticationContext implements Serializable
{
    private GUID id = new GUID();

    public AuthenticationContext()
    {}

    public GUID getId()
    {
        return id;
    }
}
