// Stand-in for ARCore's com.google.ar.core.Trackable (not served here): the common type of what a hit test can hit.
package com.google.ar.core;

public interface Trackable {
}
