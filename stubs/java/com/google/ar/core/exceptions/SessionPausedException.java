// Stand-in for ARCore's com.google.ar.core.exceptions.SessionPausedException (not served here).
package com.google.ar.core.exceptions;

public class SessionPausedException extends IllegalStateException {
    public SessionPausedException() {
    }
}
