/*
 * Test shadows that make picture loading behave as on a device. Animation.read turns an animated
 * GIF's bytes into full-size ARGB frames with delays in ms. GifImageDecoder stores such an
 * animation in ANIMATIONS under a fresh handle and builds an ImageDecoder around that handle.
 * GifDrawable.nCreate maps a second handle to the same Animation object, so start, stop and draw
 * all work on one shared clock. The decoder therefore has to exist before the drawable is created.
 * Handles from NEXT_HANDLE start at 2^40, far above small counters, so nGetMimeType and nClose can
 * tell them apart by looking in ANIMATIONS.
 */
package one.realnote.app;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeAnimatedImageDrawable;
import org.robolectric.shadows.ShadowNativeImageDecoder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for pictures, beside MatrixBitmapShadows: Robolectric's MediaStore.Images.Media.getBitmap answers
 * 100 x 100 for every picture, its legacy ImageDecoder decodes no animation, and the JDK answers a file URL's
 * content with a desktop image source. These shadows (named in robolectric.properties) do as Android does:
 * getBitmap decodes the picture's stream with BitmapFactory, an animated GIF (read with javax.imageio) decodes to an
 * AnimatedImageDrawable of its own size that draws its current frame into its bounds, and
 * {@link #urlContentIsItsStream()} makes a URL's content its stream.
 */
public final class PictureShadows {
    /** Handles of the GIFs being decoded or shown, apart from Robolectric's own decoder handles. */
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1L << 40);
    /**
     * Maps decoder handles and drawable handles to their Animation; a drawable's entry points at
     * the same object as its decoder's, so removing the decoder's entry in nClose leaves the
     * drawable playing.
     */
    private static final Map<Long, Animation> ANIMATIONS = new ConcurrentHashMap<>();
    /**
     * URLConnection.setContentHandlerFactory throws an Error if a factory is already set in this
     * JVM, so this flag makes later calls do nothing; the method is synchronized so two callers
     * can't both pass the check.
     */
    private static boolean urlContentSet;

    private PictureShadows() {
    }

    /** As on Android, URL.getContent answers the connection's stream (the JDK's handler is set once per JVM). */
    static synchronized void urlContentIsItsStream() {
        if (!urlContentSet) {
            // The MIME type argument is ignored: every content type gets the same handler.
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
            urlContentSet = true;
        }
    }

    /** An animated GIF's frames, each composed over the one before, with their delays in ms. */
    static final class Animation {
        final int width;
        final int height;
        final List<Bitmap> frames = new ArrayList<>();
        final List<Integer> delays = new ArrayList<>();
        /**
         * Shared by nStart, nStop, nIsRunning and current(); volatile so a write on one thread is
         * seen on another. While running, the elapsed time is now minus startedAt; while stopped,
         * it is shownFor.
         */
        volatile boolean running;
        volatile long startedAt;
        volatile long shownFor;

        private Animation(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** The GIF's animation, or null for a still picture or another format. */
        static Animation read(byte[] data) throws IOException {
            // GIF87a and GIF89a both begin with "GIF8"; data shorter than four bytes gives a
            // shorter string that never matches, so it counts as not a GIF.
            if (!new String(data, 0, Math.min(4, data.length), "ISO-8859-1").equals("GIF8")) {
                return null;
            }
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
                reader.setInput(in);
                // Passing true makes the reader scan the whole stream for an exact count; a
                // one-frame GIF returns null so it decodes as a still picture.
                int count = reader.getNumImages(true);
                if (count < 2) {
                    return null;
                }
                // The size comes from the logical screen, not from the first frame, because a
                // frame may be smaller than the screen and drawn at an offset.
                IIOMetadataNode screen = child((IIOMetadataNode) reader.getStreamMetadata()
                        .getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
                Animation animation = new Animation(Integer.parseInt(screen.getAttribute("logicalScreenWidth")),
                        Integer.parseInt(screen.getAttribute("logicalScreenHeight")));
                // A single canvas is kept across all frames, so each frame is drawn over what the
                // earlier frames left behind. Each snapshot is then a complete picture.
                BufferedImage canvas = new BufferedImage(animation.width, animation.height, BufferedImage.TYPE_INT_ARGB);
                for (int i = 0; i < count; i++) {
                    IIOMetadataNode meta = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                    IIOMetadataNode place = child(meta, "ImageDescriptor");
                    IIOMetadataNode control = child(meta, "GraphicControlExtension");
                    int left = Integer.parseInt(place.getAttribute("imageLeftPosition"));
                    int top = Integer.parseInt(place.getAttribute("imageTopPosition"));
                    BufferedImage image = reader.read(i);
                    Graphics2D g = canvas.createGraphics();
                    g.drawImage(image, left, top, null);
                    // getRGB gives ARGB ints row by row with a stride of width, which is the
                    // layout setPixels reads back, so the pixels copy over unchanged.
                    int[] pixels = canvas.getRGB(0, 0, animation.width, animation.height, null, 0, animation.width);
                    Bitmap frame = Bitmap.createBitmap(animation.width, animation.height, Bitmap.Config.ARGB_8888);
                    frame.setPixels(pixels, 0, animation.width, 0, 0, animation.width, animation.height);
                    animation.frames.add(frame);
                    // GIF delayTime counts hundredths of a second, so it is multiplied by 10: a
                    // delayTime of 5 gives 50 ms. A missing extension or a zero delay falls
                    // through to 100 ms.
                    int delay = control == null ? 0 : 10 * Integer.parseInt(control.getAttribute("delayTime"));
                    animation.delays.add(delay > 0 ? delay : 100);   // no delay: a tenth of a second, as browsers show it
                    // The clear happens after the snapshot, so this frame still shows its image
                    // while the next frame starts with that rectangle transparent. Every other
                    // disposal method leaves the canvas as it is.
                    if (control != null && control.getAttribute("disposalMethod").equals("restoreToBackgroundColor")) {
                        g.setComposite(java.awt.AlphaComposite.Clear);
                        g.fillRect(left, top, image.getWidth(), image.getHeight());
                    }
                    g.dispose();
                }
                return animation;
            } finally {
                reader.dispose();
            }
        }

        /**
         * Returns the first direct child with that name, or null; only the GraphicControlExtension
         * lookup is checked for null by the caller.
         */
        private static IIOMetadataNode child(IIOMetadataNode node, String name) {
            for (int i = 0; i < node.getLength(); i++) {
                if (node.item(i).getNodeName().equals(name)) {
                    return (IIOMetadataNode) node.item(i);
                }
            }
            return null;
        }

        /** The frame shown now: the animation loops while it runs and holds its frame while stopped. */
        Bitmap current() {
            // At least two frames each last at least 100 ms, so total is at least 200 and the
            // modulo below never divides by zero.
            long total = 0;
            for (int delay : delays) {
                total += delay;
            }
            // Example: delays 100, 200 and 100 give a total of 400. With 950 ms elapsed, at = 150;
            // that is at least 100, so at becomes 50 and i becomes 1. Since 50 < 200, frame 1 is
            // shown. The bound frames.size() - 1 keeps i on the last frame.
            long at = (running ? SystemClock.uptimeMillis() - startedAt : shownFor) % total;
            int i = 0;
            while (i < frames.size() - 1 && at >= delays.get(i)) {
                at -= delays.get(i++);
            }
            return frames.get(i);
        }
    }

    @Implements(MediaStore.Images.Media.class)
    public static class PictureMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // The try closes the resolver's stream once decodeStream has read it; decodeStream
            // returns null for data it cannot decode.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Robolectric's own shadows in native graphics, these in legacy graphics. */
    public static final class DecoderPicker extends GraphicsShadowPicker<Object> {
        /**
         * The first class is used under legacy graphics and the second under native graphics, as
         * the class comment states.
         */
        public DecoderPicker() {
            super(GifImageDecoder.class, ShadowNativeImageDecoder.class);
        }
    }

    public static final class DrawablePicker extends GraphicsShadowPicker<Object> {
        public DrawablePicker() {
            super(GifDrawable.class, ShadowNativeAnimatedImageDrawable.class);
        }
    }

    /**
     * From a stream, as Drawable.createFromStream decodes: an animated GIF asked for as a drawable becomes an animated
     * decoder, data that javax.imageio cannot read fails as Android's decoder fails, the rest decodes as before.
     */
    @Implements(value = ImageDecoder.class, shadowPicker = DecoderPicker.class)
    public static class GifImageDecoder extends ShadowImageDecoder {
        @Implementation(methodName = "nCreate")
        protected static ImageDecoder nCreateFromStream(InputStream is, byte[] storage, boolean preferAnimation,
                                                        ImageDecoder.Source src) throws IOException {
            // The stream is read fully because its bytes are used twice: once for the format probe
            // and again by whichever decoder follows.
            byte[] data = is.readAllBytes();
            try (ImageInputStream probe = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
                // ImageIO picks readers by looking at the content. If no reader claims the data,
                // the source is rejected with SOURCE_MALFORMED_DATA, and the exception is built by
                // reflection because its constructor is not public.
                if (!ImageIO.getImageReaders(probe).hasNext()) {
                    throw ReflectionHelpers.callConstructor(ImageDecoder.DecodeException.class,
                            from(int.class, ImageDecoder.DecodeException.SOURCE_MALFORMED_DATA),
                            from(String.class, "Failed to create image decoder: unknown format"),
                            from(Throwable.class, null), from(ImageDecoder.Source.class, src));
                }
            }
            // Only a request that prefers animation reads frames. Still GIFs and other formats go
            // to Robolectric's decoder on a fresh stream over the same bytes.
            Animation animation = preferAnimation ? Animation.read(data) : null;
            if (animation == null) {
                return ShadowImageDecoder.nCreate(new ByteArrayInputStream(data), storage, preferAnimation, src);
            }
            long handle = NEXT_HANDLE.getAndIncrement();
            ANIMATIONS.put(handle, animation);
            return ReflectionHelpers.callConstructor(ImageDecoder.class, from(long.class, handle),
                    from(int.class, animation.width), from(int.class, animation.height), from(boolean.class, true),
                    from(boolean.class, false));
        }

        @Implementation
        protected static String nGetMimeType(long handle) {
            // Handles that belong to animations report image/gif without asking Robolectric, which
            // has no record of them.
            return ANIMATIONS.containsKey(handle) ? "image/gif" : ShadowImageDecoder.nGetMimeType(handle);
        }

        @Implementation
        protected static void nClose(long handle) {
            // remove returns null for any handle not in ANIMATIONS, and only those handles are
            // passed on to Robolectric.
            if (ANIMATIONS.remove(handle) == null) {
                ShadowImageDecoder.nClose(handle);
            }
        }
    }

    @Implements(value = AnimatedImageDrawable.class, shadowPicker = DrawablePicker.class)
    public static class GifDrawable extends ShadowDrawable {
        @RealObject
        private AnimatedImageDrawable drawable;

        /** The drawable takes the decoder's frames, as Android's takes its codec. */
        @Implementation
        protected static long nCreate(long decoder, ImageDecoder imageDecoder, int width, int height, long colorSpace,
                                      boolean extended, Rect crop) {
            long handle = NEXT_HANDLE.getAndIncrement();
            // The decoder handle must still be in ANIMATIONS here, or the drawable's handle would
            // map to null.
            ANIMATIONS.put(handle, ANIMATIONS.get(decoder));
            return handle;
        }

        @Implementation
        protected static boolean nStart(long handle) {
            Animation animation = ANIMATIONS.get(handle);
            // The result tells whether the call changed the state: a second nStart returns false
            // and leaves the clock alone.
            if (animation.running) {
                return false;
            }
            // Setting startedAt back by shownFor resumes the clock where it stopped. For example,
            // a drawable stopped at 250 ms and restarted at uptime 1000 gets startedAt 750, so it
            // continues from 250.
            animation.startedAt = SystemClock.uptimeMillis() - animation.shownFor;
            animation.running = true;
            return true;
        }

        @Implementation
        protected static boolean nStop(long handle) {
            Animation animation = ANIMATIONS.get(handle);
            if (!animation.running) {
                return false;
            }
            // Freezes the elapsed time so current() keeps showing the same frame until nStart
            // resumes it.
            animation.shownFor = SystemClock.uptimeMillis() - animation.startedAt;
            animation.running = false;
            return true;
        }

        @Implementation
        protected static boolean nIsRunning(long handle) {
            return ANIMATIONS.get(handle).running;
        }

        @Implementation
        protected void draw(Canvas canvas) {
            // The handle is read from the drawable's state by reflection; it is the value nCreate
            // returned for this drawable.
            long handle = ReflectionHelpers.getField(ReflectionHelpers.getField(drawable, "mState"), "mNativePtr");
            // A null source rect draws the whole frame, scaled to fill the drawable's bounds.
            canvas.drawBitmap(ANIMATIONS.get(handle).current(), null, drawable.getBounds(), null);
        }
    }
}
