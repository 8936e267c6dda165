/*
 * Wraps a reflection or read failure during stext serialization, keeping the underlying cause.
 */
package de.bramezo.serializer.stext;

public class STextException extends Exception
{
    private static final long serialVersionUID = 1L;

    public STextException(Throwable cause)
    {
        super(cause);
    }

    public STextException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
