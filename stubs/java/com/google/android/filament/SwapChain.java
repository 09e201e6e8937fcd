// Stand-in for Filament's com.google.android.filament.SwapChain (not served here): holds the native window
// (surface holder) it was made for.
package com.google.android.filament;

public class SwapChain {
    private final Object nativeWindow;

    public SwapChain(Object nativeWindow) {
        this.nativeWindow = nativeWindow;
    }
}
