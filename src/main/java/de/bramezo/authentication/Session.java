/*
 * Pairs a user with a GUID and an expiry window in milliseconds, measured from start. The lifetime
 * is taken from the manager's default at construction, so a SessionManager must exist first.
 * keepAlive moves start to now, and setInvalid zeroes the lifetime, making isValid false at once.
 */
package de.bramezo.authentication;

import de.bramezo.util.GUID;

import java.io.Serializable;

public class Session implements Serializable
{
    private GUID id = new GUID();

    private User user;

    private long lifetime = SessionManager.getInstance().getDefaultLifespan();

    private long start = System.currentTimeMillis();
    
    @SuppressWarnings("unused")
    private Session()
    {}

    Session(User user)
    {
        this.user = user;
    }
    
    public long getLifetime()
    {
        return lifetime;
    }
    
    /**
     * Tell this session to be invalidated.
     */
    public void setInvalid()
    {
        lifetime = 0;
    }
    
    public boolean isValid()
    {
        return System.currentTimeMillis() - start < lifetime;
    }

    long getRemainingTime()
    {
        // Example: start 1000, now 5000 and lifetime 900000 give 896000 ms left; the result turns
        // negative once the session has expired.
        return start - System.currentTimeMillis() + lifetime;
    }
    
    public User getUser()
    {
        return user;
    }

    public GUID getId()
    {
        return id;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(this == obj) return true;
        if(obj instanceof Session)
        {
            Session value = (Session)obj;
            return value.getId().equals(getId());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        return getId().hashCode();
    }

    void keepAlive()
    {
        start = System.currentTimeMillis();
    }

    public void setLifetime(long lifetime)
    {
        this.lifetime = lifetime;
    }
}
