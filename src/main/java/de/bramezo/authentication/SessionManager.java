/*
 * Keeps the process's authenticated sessions in one map, storing each session under the creating
 * thread's context and under its GUID. Subclasses authenticate users and call createSession, which
 * starts the expiry sweep unless native mode is on. The sweep is a SessionTask run on the timer.
 * It drops expired entries, notifies listeners of removals under GUID keys, and reschedules itself
 * at the earliest remaining lifetime. Static checks combine this map with the permissions from
 * AuthUtilities.
 */
package de.bramezo.authentication;

import de.bramezo.log.Log;
import de.bramezo.util.GUID;
import de.bramezo.util.ThreadContextProvider;
import de.bramezo.util.timer.TimerFactory;
import de.bramezo.util.timer.TimerInterface;
import de.bramezo.util.timer.TimerTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SessionManager
{
    private static final Log LOG = Log.getLogger(SessionManager.class);

    /**
     * Fifteen minutes in milliseconds: 1000 * 60 * 15 = 900000. Each Session reads this when it is
     * constructed, so a change affects only sessions created afterwards.
     */
    private long defaultLifespan = 1000 * 60 * 15;

    private TimerInterface timer;
    
    /**
     * When true, createSession skips the sweep timer and gives each new session a lifetime of
     * Long.MAX_VALUE.
     */
    private boolean allowNative;
    
    /**
     * Listeners are notified in insertion order on session start and on removal under a GUID key.
     */
    private List<SessionListener> listeners = new ArrayList<>();
    
    // The timer's sweep, log-ins and remote calls reach the map from threads of their own.
    private final Map<Object, Session> sessions = Collections.synchronizedMap(new HashMap<>());
    
    /**
     * Holds the most recently scheduled sweep; it is replaced on every reschedule, so a cancel
     * reaches the newest one.
     */
    private SessionTask task;

    /**
     * This is a special session for the interactive user.
     */
    private Session interactiveSession;

    private static SessionManager instance;
    
    protected SessionManager()
    {
        // Enforces a single manager; Session construction depends on getInstance returning it.
        if(instance != null) throw new RuntimeException("Duplicate initialization of " + getClass().getName());
        instance = this;
    }
    
    public static SessionManager getInstance()
    {
        return instance;
    }
    
    public abstract Session authenticate(String username, char[] password) throws Exception;

    public abstract Session authenticate(String username, char[] password, boolean allowNative) throws Exception;

    public void addSessionListener(SessionListener lis)
    {
        listeners.add(lis);
    }

    public void removeSessionListener(SessionListener lis)
    {
        listeners.remove(lis);
    }

    public long getDefaultLifespan()
    {
        return defaultLifespan;
    }

    /**
     * Each run schedules a fresh task instead of reusing itself. cancel only sets a flag that
     * execute checks at its start, so a cancelled task that has already passed that check still
     * finishes and reschedules.
     */
    class SessionTask implements TimerTask
    {
        boolean canceled;
        
        public SessionTask()
        {
        }

        @Override
        public void execute()
        {
            if(canceled) return;
            // Copies the keys first, so entries can be removed inside the loop without iterating
            // the live key set.
            List<Object> keys = new ArrayList<>(sessions.keySet());
            // This is the ceiling when no valid session remains: 1000 * 60 * 60 * 24 = 86400000
            // ms.
            long nextRuntime = 1000 * 60 * 60 * 24; //24 hours, just in case
            for(int i = 0; i < keys.size(); i++)
            {
                Object key = keys.get(i);
                Session session = sessions.get(key);
                // An entry can disappear between the key copy and get, giving null. That case goes
                // to removeSession, whose containsKey check then does nothing.
                if(session != null && session.isValid())
                {
                    // Example: a lifetime of 900000 ms with keepAlive 300000 ms ago leaves 600000
                    // ms, so the next sweep runs then unless another session ends sooner.
                    long remaining = session.getRemainingTime();
                    nextRuntime = Math.min(remaining, nextRuntime);
                }
                else
                {
                    // An expired session sits under two keys, its thread context and its GUID, and
                    // each key is removed as the loop reaches it.
                    removeSession(session, key);
                }
            }
            task = new SessionTask();
            timer.schedule(task, nextRuntime);
        }

        @Override
        public void cancel()
        {
            canceled = true;
        }
    }

    private void removeSession(Session session, Object key)
    {
        if (sessions.containsKey(key))
        {
            sessions.remove(key);
            // Only the GUID-keyed removal notifies listeners, so a session stored under both keys
            // yields one sessionInvalidated event, not two.
            if (key instanceof GUID)
            {
                SessionEvent evt = new SessionEvent(SessionManager.class, session, key);
                for (int x = 0; x < listeners.size(); x++)
                {
                    listeners.get(x).sessionInvalidated(evt);
                }
            }
        }
    }

    /**
     * Resets the session's start, so its full lifetime counts again from now.
     */
    public synchronized void keepSessionAlive()
    {
        Session session = getSession();
        if(session != null)
        {
            session.keepAlive();
        }
    }

    public synchronized void keepSessionAlive(GUID sessionID)
    {
        Session session = getSession(sessionID);
        if(session != null)
        {
            session.keepAlive();
        }
    }

    public Session getSession(GUID sessionID)
    {
        return sessions.get(sessionID);
    }

    public User getUser(GUID sessionID)
    {
        Session session = getSession(sessionID);
        if (session != null)
        {
            return session.getUser();
        }
        return null;
    }

    public Session getSession()
    {
        // The key is whatever ThreadContextProvider returns for the calling thread. The entry is
        // returned without an isValid check, so an expired session stays visible until the sweep
        // removes it.
        return sessions.get(ThreadContextProvider.getInstance().getThreadContext());
    }

    public User getUser()
    {
        Session session = sessions.get(ThreadContextProvider.getInstance().getThreadContext());
        if (session != null)
        {
            return session.getUser();
        }
        return null;
    }

    public AuthenticationContext getContext()
    {
        Session session = sessions.get(ThreadContextProvider.getInstance().getThreadContext());
        if (session != null)
        {
            return session.getUser().getContext();
        }
        return null;
    }
    
    public boolean isAllowNative()
    {
        return allowNative;
    }
    
    public synchronized void setAllowNative(boolean allowNative)
    {
        this.allowNative = allowNative;
    }

    public AuthenticationContext getContext(GUID sessionID)
    {
        User user = getUser(sessionID);
        return user == null ? null : user.getContext();
    }

    public void setDefaultLifespan(long defaultLifespan)
    {
        this.defaultLifespan = defaultLifespan;
    }
    
    public Session getInteractiveSession()
    {
        return interactiveSession;
    }

    public void setInteractiveSession(Session interactiveSession)
    {
        this.interactiveSession = interactiveSession;
    }

    protected void fireSessionStarted(Session session, Object threadContext)
    {
        SessionEvent evt = new SessionEvent(this, session, threadContext);
        for(int i = 0; i < listeners.size(); i++)
        {
            listeners.get(i).sessionStarted(evt);
        }
    }

    /**
     * Each call cancels the pending sweep and schedules a new one 1000 ms later, so the sweep soon
     * recomputes its next run including the new session.
     */
    protected Session createSession(User user)
    {
        Session session = new Session(user);
        if(!isAllowNative())
        {
            if(timer == null)
            {
                timer = TimerFactory.getInstance().createTimer();
            }
            if(task != null)
            {
                task.cancel();
            }
            task = new SessionTask();
            timer.schedule(task, 1000);
        }
        else
        {
            // With Long.MAX_VALUE, now minus start stays below the lifetime, so isValid remains
            // true.
            session.setLifetime(Long.MAX_VALUE);
        }
        // The session is stored under both keys before listeners run, so a listener can already
        // look it up either way.
        Object threadContext = ThreadContextProvider.getInstance().getThreadContext();
        sessions.put(threadContext, session);
        sessions.put(session.getId(), session);
        fireSessionStarted(session, threadContext);
        return session;
    }

    /**
     * Registers another thread with the existing session
     * @param session
     */
    public void registerWithThreadContext(Session session)
    {
        // Adds the calling thread's context as another key for the same session, so several
        // threads can map to one session. The sweep removes each of those keys once it expires.
        Object threadContext = ThreadContextProvider.getInstance().getThreadContext();
        sessions.put(threadContext, session);
        sessions.put(session.getId(), session);
    }

    public User getInteractiveUser()
    {
        Session session = getInteractiveSession();
        return session.getUser();
    }

    /**
     * Returns the valid session of that id whose user holds every given permission in a role of
     * his own; otherwise throws.
     */
    public static Session checkSession(GUID sessionId, PermissionType... permissions) throws AuthorizationException
    {
        Session session = instance.getSession(sessionId);
        if (session == null || !session.isValid())
        {
            throw new AuthorizationException("No valid session " + sessionId);
        }
        // With no permission types given, only the session's existence and validity are checked.
        if (permissions.length > 0)
        {
            User user = session.getUser();
            // Fetches the permissions of the user's context once and tests every requested type
            // against them; the first denied type throws.
            List<Permission> granted = AuthUtilities.getInstance().getPermissions(user.getContext().getId());
            for (PermissionType type : permissions)
            {
                if (!isAccessAllowed(user, type.getName(), granted))
                {
                    throw new AuthorizationException("Permission " + type.getName() + " denied to " + user.getUsername().getValue());
                }
            }
        }
        return session;
    }

    /**
     * Returns true when any permission whose type matches grants any of the user's roles. Several
     * permissions of the same type are tried in turn, and null lists give false.
     */
    private static boolean isAccessAllowed(User user, String type, List<Permission> permissions)
    {
        List<Role> roles = user.getRoles().getValue();
        if (permissions == null || roles == null) return false;
        for (Permission perm : permissions)
        {
            if (type.equals(perm.getType()))
            {
                for (Role role : roles)
                {
                    if (perm.isAccessAllowed(role)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Tells whether the user of the current thread may act under the given permission.
     */
    public static boolean isAccessAllowed(PermissionType type)
    {
        return isAccessAllowed(type.getName());
    }

    /**
     * The permission of that type in the current user's context decides; false when there is no
     * such permission.
     */
    public static boolean isAccessAllowed(String type)
    {
        // Unlike checkSession, this passes the type string to getPermission and then checks the
        // current thread's user. Missing utilities or an unknown type yields false.
        AuthUtilities utilities = AuthUtilities.getInstance();
        Permission perm = utilities == null ? null : utilities.getPermission(type);
        return perm != null && perm.isAccessAllowed();
    }
}
