// Stand-in for Filament's com.google.android.filament.Renderer (not served here): passed to Sceneform's
// pre-render callback; draws nothing.
package com.google.android.filament;

public class Renderer {
}
