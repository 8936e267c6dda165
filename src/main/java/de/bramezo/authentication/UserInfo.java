/*
 * A snapshot of a User: the id and the string values of its three names, copied once when it is
 * built.
 */
package de.bramezo.authentication;

import de.bramezo.util.GUID;

import java.io.Serializable;

/**
 * The names of a user without password, roles or context, as AuthenticationService.findUser
 * returns them.
 */
public class UserInfo implements Serializable
{
    private GUID id;

    private String username;

    private String firstname;

    private String lastname;

    /**
     * Reads the values at construction, so later edits to the user's V-objects do not reach this
     * object; a null name value stays null.
     */
    public UserInfo(User user)
    {
        id = user.getId();
        username = user.getUsername().getValue();
        firstname = user.getFirstname().getValue();
        lastname = user.getLastname().getValue();
    }

    public GUID getId()
    {
        return id;
    }

    public String getUsername()
    {
        return username;
    }

    public String getFirstname()
    {
        return firstname;
    }

    public String getLastname()
    {
        return lastname;
    }
}
