// Stand-in for the TensorFlow Lite Interpreter (org.tensorflow.lite.Interpreter); no JVM build is
// served. It stands for the app's feature model (input 1x114x114x3 RGB, float centred on 104/117/124
// or uint8; output 1x5x5x384 float) and computes the output from the input pixels: the image is cut
// into 5x5 cells, each cell into 4x4 sub-cells, and each sub-cell gives 24 non-negative features
// (signed colour means, mean gradients and spread per channel, and a 9-bin brightness histogram).
// The model buffer is kept but not parsed.
package org.tensorflow.lite;

import java.nio.ByteBuffer;

public class Interpreter {
    private static final int SIZE = 114;
    private static final int CHANNELS = 3;
    private static final int GRID = 5;
    private static final int SUB = 4;
    private static final int FEATURES_PER_SUB = 24;
    private static final int DEPTH = SUB * SUB * FEATURES_PER_SUB; // 384
    private static final float[] MEANS = {104f, 117f, 124f};

    private final ByteBuffer model;
    private final Options options;

    /**
     * The thread count, NNAPI and fp16 settings are stored but never read, so unlike TensorFlow
     * Lite they change neither the speed nor the precision of run.
     */
    public static class Options {
        int numThreads = -1;
        boolean useNNAPI;
        boolean allowFp16PrecisionForFp32;

        public Options() {
        }

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }

        public Options setUseNNAPI(boolean useNNAPI) {
            this.useNNAPI = useNNAPI;
            return this;
        }

        public Options setAllowFp16PrecisionForFp32(boolean allow) {
            this.allowFp16PrecisionForFp32 = allow;
            return this;
        }
    }

    public Interpreter(ByteBuffer model, Options options) {
        if (model == null) {
            throw new IllegalArgumentException("Model buffer is null");
        }
        this.model = model;
        this.options = options == null ? new Options() : options;
    }

    /**
     * Only ByteBuffers are accepted, whereas TensorFlow Lite's run also takes Java arrays shaped
     * like the tensor; in this stub arrays throw IllegalArgumentException.
     */
    public void run(Object input, Object output) {
        if (!(input instanceof ByteBuffer) || !(output instanceof ByteBuffer)) {
            throw new IllegalArgumentException("Input and output must be ByteBuffers");
        }
        ByteBuffer in = (ByteBuffer) input;
        ByteBuffer out = (ByteBuffer) output;
        int values = SIZE * SIZE * CHANNELS;
        boolean floats;
        if (in.capacity() == values * 4) {
            floats = true;
        } else if (in.capacity() == values) {
            floats = false;
        } else {
            throw new IllegalArgumentException("Cannot copy to a TensorFlowLite tensor with " + values * 4
                    + " bytes from a Java Buffer with " + in.capacity() + " bytes.");
        }
        if (out.capacity() < GRID * GRID * DEPTH * 4) {
            throw new IllegalArgumentException("Output buffer holds " + out.capacity() + " bytes, "
                    + GRID * GRID * DEPTH * 4 + " needed.");
        }

        // Pixel values centred on the channel means, [y][x][c].
        float[][][] img = new float[SIZE][SIZE][CHANNELS];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                for (int c = 0; c < CHANNELS; c++) {
                    int i = (y * SIZE + x) * CHANNELS + c;
                    img[y][x][c] = floats ? in.getFloat(i * 4) : (in.get(i) & 0xFF) - MEANS[c];
                }
            }
        }

        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                int cellTop = gy * SIZE / GRID;
                int cellLeft = gx * SIZE / GRID;
                int cellH = (gy + 1) * SIZE / GRID - cellTop;
                int cellW = (gx + 1) * SIZE / GRID - cellLeft;
                for (int sy = 0; sy < SUB; sy++) {
                    for (int sx = 0; sx < SUB; sx++) {
                        int y0 = cellTop + sy * cellH / SUB;
                        int y1 = cellTop + (sy + 1) * cellH / SUB;
                        int x0 = cellLeft + sx * cellW / SUB;
                        int x1 = cellLeft + (sx + 1) * cellW / SUB;
                        float[] f = subCellFeatures(img, y0, y1, x0, x1);
                        int base = (gy * GRID + gx) * DEPTH + (sy * SUB + sx) * FEATURES_PER_SUB;
                        for (int k = 0; k < FEATURES_PER_SUB; k++) {
                            out.putFloat((base + k) * 4, f[k]);
                        }
                    }
                }
            }
        }
    }

    private static float[] subCellFeatures(float[][][] img, int y0, int y1, int x0, int x1) {
        float[] f = new float[FEATURES_PER_SUB];
        int n = Math.max(1, (y1 - y0) * (x1 - x0));
        float[] sum = new float[CHANNELS];
        float[] sumSq = new float[CHANNELS];
        float[] gradX = new float[CHANNELS];
        float[] gradY = new float[CHANNELS];
        int[] hist = new int[9];
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                float[] p = img[y][x];
                for (int c = 0; c < CHANNELS; c++) {
                    sum[c] += p[c];
                    sumSq[c] += p[c] * p[c];
                    if (x + 1 < SIZE) {
                        gradX[c] += Math.abs(img[y][x + 1][c] - p[c]);
                    }
                    if (y + 1 < SIZE) {
                        gradY[c] += Math.abs(img[y + 1][x][c] - p[c]);
                    }
                }
                float lum = 0.299f * (p[0] + MEANS[0]) + 0.587f * (p[1] + MEANS[1]) + 0.114f * (p[2] + MEANS[2]);
                hist[Math.max(0, Math.min(8, (int) (lum * 9f / 256f)))]++;
            }
        }
        for (int c = 0; c < CHANNELS; c++) {
            float mean = sum[c] / n;
            f[2 * c] = Math.max(0f, mean) / 128f;
            f[2 * c + 1] = Math.max(0f, -mean) / 128f;
            f[6 + 2 * c] = gradX[c] / n / 64f;
            f[6 + 2 * c + 1] = gradY[c] / n / 64f;
            f[12 + c] = (float) Math.sqrt(Math.max(0f, sumSq[c] / n - mean * mean)) / 64f;
        }
        for (int b = 0; b < 9; b++) {
            f[15 + b] = hist[b] / (float) n;
        }
        return f;
    }
}
