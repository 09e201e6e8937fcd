// Stand-in for Filament's com.google.android.filament.gltfio.FilamentAsset (not served here): a loaded glTF
// asset; gives its Animator.
package com.google.android.filament.gltfio;

public class FilamentAsset {
    private final Animator animator;

    public FilamentAsset(Animator animator) {
        this.animator = animator;
    }

    public Animator getAnimator() {
        return animator;
    }
}
