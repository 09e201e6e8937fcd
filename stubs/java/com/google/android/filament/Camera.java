// Stand-in for Filament's com.google.android.filament.Camera (not served here): holds its model (world) matrix.
package com.google.android.filament;

public class Camera {
    private final float[] modelMatrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public void setModelMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, modelMatrix, 0, 16);
    }
}
