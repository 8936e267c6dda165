/*
 * A checked exception that carries a message and, optionally, the cause behind it.
 */
package de.bramezo.authentication;

public class AuthorizationException extends Exception
{
    public AuthorizationException(String message)
    {
        super(message);
    }

    public AuthorizationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
