// Stand-in for Filament's com.google.android.filament.gltfio.Animator (not served here): the animations of a
// glTF asset (their durations) and the animation time last applied to each.
package com.google.android.filament.gltfio;

import java.util.ArrayList;
import java.util.List;

public class Animator {
    private final List<Float> durations;
    private final float[] appliedTimes;
    private int boneUpdates;

    public Animator(List<Float> durations) {
        this.durations = new ArrayList<>(durations);
        this.appliedTimes = new float[durations.size()];
    }

    public int getAnimationCount() {
        return durations.size();
    }

    /** Duration in seconds. */
    public float getAnimationDuration(int animationIndex) {
        return durations.get(animationIndex);
    }

    public void applyAnimation(int animationIndex, float time) {
        appliedTimes[animationIndex] = time;
    }

    public void updateBoneMatrices() {
        boneUpdates++;
    }
}
