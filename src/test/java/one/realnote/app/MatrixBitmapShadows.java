package one.realnote.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.shadows.ShadowNativeCanvas;

/**
 * The host's part for bitmaps that the app turns or scales through a Matrix: Robolectric's native graphics has no
 * build for Arm Linux, and its legacy bitmaps and canvases keep no pixels for a Matrix. These shadows (named in
 * robolectric.properties) give them the pixels, nearest source pixel for each target pixel; in native graphics
 * Robolectric's own shadows stay.
 */
public final class MatrixBitmapShadows {
    private MatrixBitmapShadows() {
    }

    /** Draws the part of the source through the matrix onto the target, over what the target holds. */
    static void draw(Bitmap source, Rect part, Matrix matrix, Bitmap target) {
        Matrix inverse = new Matrix();
        if (source == null || target == null || !matrix.invert(inverse)) {
            return;
        }
        int[] from = new int[source.getWidth() * source.getHeight()];
        source.getPixels(from, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        int width = target.getWidth();
        int height = target.getHeight();
        int[] to = new int[width * height];
        target.getPixels(to, 0, width, 0, 0, width, height);
        float[] m = new float[9];   // an affine inverse: x' = m0 x + m1 y + m2, y' = m3 x + m4 y + m5
        inverse.getValues(m);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int x = part.left + (int) Math.floor(m[0] * (col + 0.5f) + m[1] * (row + 0.5f) + m[2]);
                int y = part.top + (int) Math.floor(m[3] * (col + 0.5f) + m[4] * (row + 0.5f) + m[5]);
                if (part.contains(x, y)) {
                    to[row * width + col] = from[y * source.getWidth() + x];
                }
            }
        }
        target.setPixels(to, 0, width, 0, 0, width, height);
    }

    /** Robolectric's own shadows in native graphics, these in legacy graphics. */
    public static final class BitmapPicker extends GraphicsShadowPicker<Object> {
        public BitmapPicker() {
            super(MatrixBitmap.class, ShadowNativeBitmap.class);
        }
    }

    public static final class CanvasPicker extends GraphicsShadowPicker<Object> {
        public CanvasPicker() {
            super(MatrixCanvas.class, ShadowNativeCanvas.class);
        }
    }

    @Implements(value = Bitmap.class, shadowPicker = BitmapPicker.class)
    public static class MatrixBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix,
                                             boolean filter) {
            if (matrix == null || matrix.isIdentity()) {
                return ShadowLegacyBitmap.createBitmap(src, x, y, width, height, matrix, filter);
            }
            RectF bounds = new RectF(0, 0, width, height);
            matrix.mapRect(bounds);
            Bitmap result = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()),
                    src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888);
            Matrix toResult = new Matrix(matrix);
            toResult.postTranslate(-bounds.left, -bounds.top);
            draw(src, new Rect(x, y, x + width, y + height), toResult, result);
            return result;
        }
    }

    @Implements(value = Canvas.class, shadowPicker = CanvasPicker.class)
    public static class MatrixCanvas extends ShadowLegacyCanvas {
        private Bitmap target;

        @Override
        @Implementation
        protected void __constructor__(Bitmap bitmap) {
            super.__constructor__(bitmap);
            target = bitmap;
        }

        @Override
        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            super.setBitmap(bitmap);
            target = bitmap;
        }

        @Override
        @Implementation
        protected void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
            super.drawBitmap(bitmap, matrix, paint);
            draw(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), matrix, target);
        }

        @Override
        @Implementation
        protected void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            super.drawBitmap(bitmap, src, dst, paint);
            Rect part = src != null ? src : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0, part.width(), part.height()), new RectF(dst), Matrix.ScaleToFit.FILL);
            draw(bitmap, part, matrix, target);
        }
    }
}
