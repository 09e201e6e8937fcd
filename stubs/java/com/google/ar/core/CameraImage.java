// Part of the ARCore stand-in (com.google.ar.core): the android.media.Image that Frame.acquireCameraImage
// returns, a YUV_420_888 copy of the session's camera bitmap (full-range BT.601; three planes, chroma
// subsampled 2x2, pixel stride 1).
package com.google.ar.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Builds all three planes once in the constructor from the bitmap's pixels, averaging each 2x2
 * block (edge pixels repeated for odd sizes) into one chroma sample; close only drops the planes.
 */
class CameraImage extends Image {
    private final int width;
    private final int height;
    private final long timestamp;
    private Plane[] planes;

    CameraImage(Bitmap bitmap, long timestamp) {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.timestamp = timestamp;
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        int cw = (width + 1) / 2;
        int ch = (height + 1) / 2;
        byte[] y = new byte[width * height];
        byte[] u = new byte[cw * ch];
        byte[] v = new byte[cw * ch];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                y[j * width + i] = (byte) clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b));
            }
        }
        for (int j = 0; j < ch; j++) {
            for (int i = 0; i < cw; i++) {
                float r = 0, g = 0, b = 0;
                int n = 0;
                for (int dj = 0; dj < 2; dj++) {
                    for (int di = 0; di < 2; di++) {
                        int px = Math.min(width - 1, i * 2 + di);
                        int py = Math.min(height - 1, j * 2 + dj);
                        int c = argb[py * width + px];
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                u[j * cw + i] = (byte) clamp(Math.round(-0.168736f * r - 0.331264f * g + 0.5f * b + 128f));
                v[j * cw + i] = (byte) clamp(Math.round(0.5f * r - 0.418688f * g - 0.081312f * b + 128f));
            }
        }
        planes = new Plane[] {new YuvPlane(y, width), new YuvPlane(u, cw), new YuvPlane(v, cw)};
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public int getTransform() {
        return 0;
    }

    public int getScalingMode() {
        return 0;
    }

    @Override
    public Plane[] getPlanes() {
        // Only this method checks for close here; Android's ImageReader images also throw
        // IllegalStateException from getWidth, getFormat and getTimestamp once closed.
        if (planes == null) {
            throw new IllegalStateException("Image is already closed");
        }
        return planes;
    }

    @Override
    public void close() {
        planes = null;
    }

    private static class YuvPlane extends Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        YuvPlane(byte[] data, int rowStride) {
            this.buffer = ByteBuffer.wrap(data);
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
