package de.bramezo.authentication;

import java.util.EventObject;

public class SessionEvent extends EventObject
{
    private final Session session;

    /**
     * The key under which the session was started or removed: a thread context or its GUID.
     */
    private final Object key;

    public SessionEvent(Object source, Session session, Object key)
    {
        super(source);
        this.session = session;
        this.key = key;
    }
}
