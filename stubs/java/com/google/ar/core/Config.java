// Stand-in for ARCore's com.google.ar.core.Config (not served here): the session configuration; the stand-in
// session needs no settings from it.
package com.google.ar.core;

public class Config {
    public Config(Session session) {
    }
}
