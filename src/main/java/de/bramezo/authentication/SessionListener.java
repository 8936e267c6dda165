/*
 * Callbacks for a session that is started and for one that is invalidated.
 */
package de.bramezo.authentication;

import java.util.EventListener;

public interface SessionListener extends EventListener
{
    void sessionStarted(SessionEvent evt);

    void sessionInvalidated(SessionEvent evt);
}
