// Stand-in for Sceneform's com.google.ar.sceneform.rendering.Texture (not served here): holds its source bitmap.
package com.google.ar.sceneform.rendering;

import android.graphics.Bitmap;

import java.util.concurrent.CompletableFuture;

public class Texture {
    private final Bitmap bitmap;

    private Texture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder setSource(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public CompletableFuture<Texture> build() {
            if (bitmap == null) {
                CompletableFuture<Texture> failed = new CompletableFuture<>();
                failed.completeExceptionally(new IllegalStateException("Texture has no source"));
                return failed;
            }
            // Completes at once and uploads nothing; Sceneform's builder creates a GPU texture.
            return CompletableFuture.completedFuture(new Texture(bitmap));
        }
    }
}
