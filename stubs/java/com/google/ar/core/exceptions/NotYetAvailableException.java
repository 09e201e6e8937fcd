// Stand-in for ARCore's com.google.ar.core.exceptions.NotYetAvailableException (not served here):
// thrown by Frame.acquireCameraImage while the session has no camera image.
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends Exception {
    public NotYetAvailableException() {
    }
}
