/*
 * Records what a Sceneform view renders into an MP4 file by mirroring the view onto the input
 * surface of a MediaRecorder. Before the first toggleRecording, setSceneView plus either
 * configureFromProfile or the setters must supply the view, video size, encoder, bit rate and
 * frame rate. Each start writes a new time-stamped file and reuses one MediaRecorder, which stops
 * and failed starts reset for the next run.
 */
package one.realnote.app;

import android.content.res.Configuration;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Size;
import android.view.Surface;

import com.google.ar.sceneform.SceneView;

import java.io.File;
import java.io.IOException;

import org.joda.time.DateTime;

public class VideoRecorder {
    /**
     * Bits per second; the default is 10 Mbit/s, and configureFromProfile replaces it with the
     * profile's rate.
     */
    private int bitRate = 10000000;
    private int frameRate = 30;
    private MediaRecorder recorder;
    private Surface surface;
    private boolean recording = false;
    private File outputDir;
    private File outputFile;
    private Size videoSize;

    private SceneView sceneView;

    private int encoder;
    /**
     * Fallback order when the requested quality has no profile; the first one the device supports
     * wins.
     */
    private static final int[] PROFILE_QUALITIES = new int[]{CamcorderProfile.QUALITY_HIGH,
            CamcorderProfile.QUALITY_2160P, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P,
            CamcorderProfile.QUALITY_480P};

    private void ensureOutputFile() {
        if (outputDir == null) {
            outputDir = new File(MainActivity.getInstance().getExternalFilesDir(null).getAbsolutePath() + "/one.realnote.app/screenshots");
        }
        // Each recording gets a new file, named from the current time in Joda's ISO-8601 form plus
        // _video.mp4. It goes in a directory that is computed once and created if missing.
        outputFile = new File(outputDir, DateTime.now().toString() + "_video.mp4");
        File parent = outputFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    private void prepareRecorder() throws IOException {
        // MediaRecorder needs this order: source before output format, format before file, size
        // and encoder, and prepare before start.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(outputFile.getAbsolutePath());
        recorder.setVideoEncodingBitRate(bitRate);
        recorder.setVideoFrameRate(frameRate);
        recorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
        recorder.setVideoEncoder(encoder);

        recorder.prepare();

        try {
            recorder.start();
        } catch (IllegalStateException e) {
            AppLogger.instance.logException("VideoRecorder", "Exception starting capture: " + e.getMessage(), e);
        }
    }

    private void startRecording() {
        if (recorder == null) {
            recorder = new MediaRecorder();
        }

        try {
            ensureOutputFile();
            prepareRecorder();
        } catch (IOException e) {
            AppLogger.instance.logException("VideoRecorder", "Exception setting up recorder", e);
            // On setup failure recording stays false and no mirroring starts; the reset lets the
            // next start configure the recorder again.
            recorder.reset();
            return;
        }

        surface = recorder.getSurface();

        // The view starts drawing into the recorder's surface only after the recorder is prepared
        // and started, covering the full video size from the origin.
        sceneView.startMirroringToSurface(
                surface, 0, 0, videoSize.getWidth(), videoSize.getHeight());

        recording = true;
    }

    private void stopRecording() {

        recording = false;

        // Mirroring is detached before stop so the view no longer draws into the recorder's
        // surface.
        if (surface != null) {
            sceneView.stopMirroringToSurface(surface);
            surface = null;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopping before any frame was encoded fails; the recorder is reset all the same.
            AppLogger.instance.logException("VideoRecorder", "Exception stopping capture: " + e.getMessage(), e);
        }
        recorder.reset();
    }

    public File getOutputFile() {
        return outputFile;
    }

    public boolean toggleRecording() {
        if (recording) {
            stopRecording();
        }else {
            startRecording();
        }
        // True only after a start that got through setup; a setup failure leaves it false.
        return recording;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setSceneView(SceneView sceneView) {
        this.sceneView = sceneView;
    }

    public void setEncoder(int encoder) {
        this.encoder = encoder;
    }

    public void configureFromProfile(int quality, int orientation) {
        CamcorderProfile profile = null;
        // The requested quality is used when the device has it; otherwise the loop below takes the
        // first supported entry of PROFILE_QUALITIES.
        if (CamcorderProfile.hasProfile(quality)) {
            profile = CamcorderProfile.get(quality);
        }

        // fall back to the first available quality
        for (int profileQuality : PROFILE_QUALITIES) {
            if (profile != null) {
                break;
            }

            if (!CamcorderProfile.hasProfile(profileQuality)) {
                continue;
            }
            profile = CamcorderProfile.get(profileQuality);
        }

        // Portrait swaps the profile's width and height, so a 1920x1080 profile records at
        // 1080x1920.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        } else {
            setVideoSize(profile.videoFrameHeight, profile.videoFrameWidth);
        }

        setEncoder(profile.videoCodec);
        setBitRate(profile.videoBitRate);
        setFrameRate(profile.videoFrameRate);
    }

    public void setVideoSize(int width, int height) {
        this.videoSize = new Size(width, height);
    }
}
