// Stand-in for ML Kit's object detector (com.google.mlkit.vision.objects.ObjectDetector); no JVM
// build of ML Kit is served. It finds objects in the bitmap's pixels: the background colour is the
// per-channel median of the border, pixels that differ from it clearly are joined into connected
// regions, and the largest regions (up to 5, or 1 without multiple objects) are reported with their
// bounding boxes. In stream mode a region keeps the tracking id of the previous frame's box it
// overlaps most. Results come as real play-services Tasks.
package com.google.mlkit.vision.objects;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ObjectDetector implements Closeable {
    private static final int MAX_GRID = 320;
    private static final int COLOR_THRESHOLD = 40;
    private static final float MIN_AREA_FRACTION = 0.005f;
    private static final float MIN_TRACK_IOU = 0.3f;

    private final ObjectDetectorOptions options;
    private boolean closed;
    private List<DetectedObject> previous = new ArrayList<>();
    private int nextTrackingId;

    ObjectDetector(ObjectDetectorOptions options) {
        this.options = options;
    }

    /**
     * Unlike ML Kit, which runs detection in the background and completes its Task later, this
     * stub does the whole search on the calling thread while holding the lock, and returns a Task
     * that is already complete.
     */
    public synchronized Task<List<DetectedObject>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("Object detector is closed"));
        }
        try {
            List<Rect> boxes = findBoxes(upright(image));
            List<DetectedObject> result = new ArrayList<>();
            for (Rect box : boxes) {
                result.add(new DetectedObject(box, options.getDetectorMode() == ObjectDetectorOptions.STREAM_MODE ? trackingIdFor(box) : null));
            }
            previous = result;
            return Tasks.forResult(result);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        previous = new ArrayList<>();
    }

    private static Bitmap upright(InputImage image) {
        Bitmap bmp = image.getBitmap();
        if (image.getRotationDegrees() % 360 == 0) {
            return bmp;
        }
        Matrix m = new Matrix();
        m.postRotate(image.getRotationDegrees());
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, false);
    }

    private List<Rect> findBoxes(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);

        // Work on a grid of at most MAX_GRID cells per side, sampling one pixel per cell.
        int step = Math.max(1, (Math.max(w, h) + MAX_GRID - 1) / MAX_GRID);
        int gw = (w + step - 1) / step;
        int gh = (h + step - 1) / step;
        int[] grid = new int[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                grid[gy * gw + gx] = px[(gy * step) * w + gx * step];
            }
        }

        int background = borderMedian(grid, gw, gh);
        boolean[] foreground = new boolean[gw * gh];
        for (int i = 0; i < grid.length; i++) {
            foreground[i] = colorDistance(grid[i], background) > COLOR_THRESHOLD;
        }

        // Connected regions (4-neighbourhood) of foreground cells.
        List<int[]> regions = new ArrayList<>(); // {minX, minY, maxX, maxY, area}
        boolean[] seen = new boolean[gw * gh];
        int[] queue = new int[gw * gh];
        for (int start = 0; start < foreground.length; start++) {
            if (!foreground[start] || seen[start]) {
                continue;
            }
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            int[] r = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1, 0};
            while (head < tail) {
                int idx = queue[head++];
                int x = idx % gw;
                int y = idx / gw;
                r[0] = Math.min(r[0], x);
                r[1] = Math.min(r[1], y);
                r[2] = Math.max(r[2], x);
                r[3] = Math.max(r[3], y);
                r[4]++;
                int[] next = {x > 0 ? idx - 1 : -1, x < gw - 1 ? idx + 1 : -1, y > 0 ? idx - gw : -1, y < gh - 1 ? idx + gw : -1};
                for (int n : next) {
                    if (n >= 0 && foreground[n] && !seen[n]) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            regions.add(r);
        }

        int minArea = Math.max(4, Math.round(MIN_AREA_FRACTION * gw * gh));
        List<int[]> kept = new ArrayList<>();
        for (int[] r : regions) {
            if (r[4] >= minArea) {
                kept.add(r);
            }
        }
        Collections.sort(kept, (a, b) -> Integer.compare(b[4], a[4]));
        int max = options.isMultipleObjectsEnabled() ? 5 : 1;
        List<Rect> boxes = new ArrayList<>();
        for (int i = 0; i < kept.size() && i < max; i++) {
            int[] r = kept.get(i);
            boxes.add(new Rect(r[0] * step, r[1] * step, Math.min(w, (r[2] + 1) * step), Math.min(h, (r[3] + 1) * step)));
        }
        return boxes;
    }

    private static int borderMedian(int[] grid, int gw, int gh) {
        int[][] hist = new int[3][256];
        int count = 0;
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                if (y == 0 || y == gh - 1 || x == 0 || x == gw - 1) {
                    int c = grid[y * gw + x];
                    hist[0][(c >> 16) & 0xFF]++;
                    hist[1][(c >> 8) & 0xFF]++;
                    hist[2][c & 0xFF]++;
                    count++;
                }
            }
        }
        int result = 0xFF000000;
        for (int ch = 0; ch < 3; ch++) {
            int sum = 0;
            int v = 0;
            while (v < 255 && (sum += hist[ch][v]) * 2 < count) {
                v++;
            }
            result |= v << (16 - 8 * ch);
        }
        return result;
    }

    private static int colorDistance(int a, int b) {
        int dr = Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF));
        int dg = Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF));
        int db = Math.abs((a & 0xFF) - (b & 0xFF));
        return Math.max(dr, Math.max(dg, db));
    }

    private int trackingIdFor(Rect box) {
        DetectedObject best = null;
        float bestIou = MIN_TRACK_IOU;
        for (DetectedObject p : previous) {
            float iou = iou(box, p.getBoundingBox());
            if (iou >= bestIou && p.getTrackingId() != null) {
                best = p;
                bestIou = iou;
            }
        }
        return best != null ? best.getTrackingId() : nextTrackingId++;
    }

    private static float iou(Rect a, Rect b) {
        int iw = Math.min(a.right, b.right) - Math.max(a.left, b.left);
        int ih = Math.min(a.bottom, b.bottom) - Math.max(a.top, b.top);
        if (iw <= 0 || ih <= 0) {
            return 0f;
        }
        float inter = (float) iw * ih;
        float union = (float) a.width() * a.height() + (float) b.width() * b.height() - inter;
        return union <= 0 ? 0f : inter / union;
    }
}
