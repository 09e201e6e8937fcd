package app.lifecycle;

/**
 * ForegroundTracker implements this, and its create method returns this type.
 */
public interface ForegroundMarker {
    //this is a marker interface
}
