/*
 * Hosts the React Native screen on top of the AR scene view, and passes Android lifecycle, touch,
 * key, sensor, permission and result callbacks on to the React delegate and to app-wide
 * singletons. onCreate sets up the window and the delegate, and reads pending notification or
 * share data from the launch intent. initStorage builds the storage tree and copies the bundled
 * assets. onResume and onPause start and stop the sensors, the upload timer, location and sockets.
 * A touch gesture that begins outside the listed React touchables goes to the scene view. A static
 * instance, plus the pending-intent, shared-data and notification-timer fields, carries state from
 * one callback to the next.
 */
package one.realnote.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.devsupport.DevSettingsActivity;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import one.realnote.app.ReactNativeInterface.AsyncStorageReader;
import one.realnote.app.ReactNativeInterface.RealnoteManager;
import one.realnote.app.activities.StartupActivity;
import one.realnote.app.activities.StartupFragment;
import one.realnote.app.http.SceneUploadQueue;
import one.realnote.app.http.HttpManager;
import one.realnote.app.ar.ArModelNode;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Each interface has its own caller. OnTouchListener serves only the debug view.
 * SensorEventListener receives the gravity and accelerometer readings registered in onResume. The
 * back-button handler and PermissionAwareActivity let the React delegate call back into the
 * activity.
 */
public class MainActivity extends AppCompatActivity implements View.OnTouchListener, SensorEventListener,
        DefaultHardwareBackBtnHandler, PermissionAwareActivity {

    /**
     * Root of the on-device tree, "<external files>/one.realnote.app/". initStorage sets it to
     * null when any of its directories cannot be created, and rootPath then falls back to "", so
     * later paths start at "/recovery/" and the like.
     */
    private File appDirectory;

    /**
     * Set true only as the last step of onCreate, so any exception earlier in onCreate leaves it
     * false. While it is false, onResume does nothing beyond clearing the paused flag.
     */
    public boolean startupComplete = false;
    /**
     * Set in onCreate and cleared in onDestroy. Callers of getInstance must expect null before the
     * first create and after a destroy.
     */
    public static MainActivity instance;
    private String tag = "MainActivity";
    private Timer timer = null;
    private  SensorManager sensorManager;
    private Sensor gravitySensor;
    private Sensor  accelerometerSensor;
    /**
     * Created only by initStorage, so getNativeInterface returns null until initStorage has run
     * that far.
     */
    private AsyncStorageReader nativeInterface;
    /**
     * Set by initStorage. A non-null value at the start of onCreate means the object already went
     * through storage setup, and onCreate logs a warning.
     */
    public String debugDirectory;
    private DebugView debugView = null;
    public View screenshotMask = null;
    public View screenshotMaskHorizontal = null;
    /**
     * Becomes true only at the end of initStorage, after every earlier step of it has succeeded.
     */
    private boolean activated = false;
    /**
     * Starts at 1. onPause decrements it, and onResume decrements it only while it is positive.
     */
    private int pauseCount = 1;
    /**
     * Radians, written by onSensorChanged only while a pending scene exists, so it keeps its last
     * value otherwise.
     */
    private float rotation = 0f;
    private FrameLayout topFrame;
    /**
     * When true, dispatchTouchEvent skips the React hit test, so touchedOutsideReact stays false
     * and the scene view receives nothing.
     */
    private boolean touchBlocked = false;
    private Vibrator vibrator = null;
    private boolean isRecording = false;
    /**
     * Stays "" until initStorage stores the absolute path with a trailing slash. handleShareIntent
     * and onActivityResult build paths by plain concatenation, so the slash matters.
     */
    private String copiedImagesDirectory = "";
    /**
     * Together with pendingIntentValue, this holds one notification or link action. A newer intent
     * overwrites it, and dispatchPendingIntent resets both fields to "" after sending.
     */
    private String pendingIntentType = "";
    private String pendingIntentValue = "";
    private VideoRecorder videoRecorder = null;
    private Timer notificationTimer = null;
    /**
     * elapsedRealtime in ms when the 20 s countdown began. resumeNotificationTimer moves it back
     * so that the time already run still counts.
     */
    private long notificationTimerStart;
    /**
     * Three states: 0 means never started, -1 means running, and any other value is the
     * elapsedRealtime at which the timer was paused.
     */
    private long notificationTimerRemaining = 0L;
    /**
     * Once true, start, pause and resume of the notification timer all do nothing.
     */
    private boolean shareReady = false;
    private FirebaseAnalytics firebaseAnalytics;
    public RealnoteReactActivityDelegate reactDelegate;
    public DateTime startedAt = null;
    /**
     * Set by initStorage to the gifs folder path with a trailing slash, even when creating the
     * folder failed.
     */
    String gifsDirectory = "";

    public MainActivity() {
        super();
        AppLogger.instance.logDebug(tag, "Instantiated new " + getClass());
    }

    /**
     * Inflates custom_toast and shows it through a Toast. isTop centers the toast vertically, and
     * longuration picks LENGTH_LONG. It touches views, so showToast posts it to the UI thread, and
     * it shows nothing while the static instance is null.
     */
    private void showCustomToast(String text, boolean isTop, boolean longuration) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.custom_toast, null);
            TextView toastMsg = layout.findViewById(R.id.toastMsg);
            toastMsg.setText(text);
            Toast toast = new Toast(getApplicationContext());
            toast.setView(layout);
            if (isTop) {
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            }
            int lenght;
            if (longuration) {
                lenght = Toast.LENGTH_LONG;
            } else {
                lenght = Toast.LENGTH_SHORT;
            }
            toast.setDuration(lenght);
            toast.show();
        }
    }


    /**
     * Helper method for copying a single asset file.
     **/
    private void copyAssetFile(String currentSubDir, String filename) {
        // Copies assets/<currentSubDir>/<filename> into the type directory. An existing copy is
        // kept only if it was modified after the app's last install or update time. Example: with
        // the update at T, a copy written at T+5 s is kept, while one from before T is
        // overwritten. Errors are logged and not rethrown.
        AssetManager assetManager = this.getAssets();
        try {
            String outDir = Util.instance.getTypeDirectory(currentSubDir, this);
            String destinationFilename = outDir + filename;
            InputStream in = assetManager.open(currentSubDir + "/" + filename);
            File file = new File(destinationFilename);

            if (file.exists()) {
                AppLogger.instance.logVerbose(tag, "file exists: " + destinationFilename);
                // Assets change only with the app, so a copy made after its last update is current.
                long sourceModified = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;

                // The comparison is strict, so a copy stamped exactly at the update time is copied
                // again.
                if (file.lastModified() > sourceModified) {
                    AppLogger.instance.logVerbose(tag, "file newer is newer");
                    in.close();
                    return;
                }
            }
            // FileOutputStream truncates any existing file, so an outdated copy is fully replaced
            // by the 1 KB read/write loop below.
            OutputStream out = new FileOutputStream(destinationFilename);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception ex) {
            Util.instance.logException(ex);
        }
    }

    /**
     * Screen coordinates are expected. reactContainer is null until onCreate assigns it.
     */
    private View findReactViewAt(int x, int y) {
        return findReactViewIn(reactContainer, x, y);
    }

    public static void setInstance(MainActivity mainActivity) {
        instance = mainActivity;
    }

    /**
     * Depth-first search in child index order. The first child whose screen bounds contain the
     * point and whose nativeID is touchable wins. A matching view is returned before its own
     * children are searched, and a view group that doesn't match is searched recursively. It
     * returns null when nothing matches.
     */
    private View findReactViewIn(ViewGroup vg, int x, int y) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View testView = vg.getChildAt(i);
            String testId = getViewTestId(testView);
            if (isPointInView(testView, x, y) && isTouchableTag(testId)) {
                AppLogger.instance.logInfo(tag, "React Touch found " + testId);
                return testView;
            } else if (testView instanceof ViewGroup) {
                View found = findReactViewIn((ViewGroup) testView, x, y);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Reads the React nativeID through reflection on ReactFindViewUtil's non-public getNativeId.
     * The method is static, so the first invoke argument is ignored. A view without an id, or any
     * reflection failure, gives "", which never matches isTouchableTag.
     */
    private String getViewTestId(View testView) {
        try {
            Method method = com.facebook.react.uimanager.util.ReactFindViewUtil.class.getDeclaredMethod("getNativeId", new Class[]{View.class});
            method.setAccessible(true);
            Object testIdProperty = method.invoke(com.facebook.react.uimanager.util.ReactFindViewUtil.class, testView);
            if (testIdProperty != null) {
                return testIdProperty.toString();
            }
            return "";
        } catch (Exception e) {
            Util.instance.logException(e);
            return "";
        }
    }

    /**
     * Creates <external files>/one.realnote.app/log/ and a file named logcat<millis>.txt. It then
     * runs two shell logcat commands: the first clears the buffer and the second writes
     * error-level lines to that file. Neither returned Process is kept or waited for.
     */
    private void startLogcat(){
        try {
            String logcatDir = this.getExternalFilesDir(null).getAbsolutePath() + "/one.realnote.app/";
            File logDirectory = new File(logcatDir + "log");
            File file =  new File(logDirectory, "logcat"+String.valueOf(System.currentTimeMillis())+".txt");
            if (!logDirectory.exists() && !logDirectory.mkdirs()) {
                AppLogger.instance.logWarning(tag, "Creating log directory was not successful");
            }
            // clear logcat before start
            Runtime.getRuntime().exec("logcat -c");

            // write only errors to new logcat file
            Runtime.getRuntime().exec("logcat -f "+file+" *:E ");
        } catch (Exception e){
            Util.instance.logException(e);
        }
    }

    /**
     * Both edges are inclusive. Example: a view at x=100 with width 50 accepts x from 100 to 150,
     * so a point on the shared border of two adjacent views hits both.
     */
    private boolean isPointInView(View testView, int x, int y) {
        int[] coordinates = new int[2];
        testView.getLocationOnScreen(coordinates);
        int viewX = coordinates[0];
        int viewY = coordinates[1];
        int viewWidth = testView.getWidth();
        int viewHeight = testView.getHeight();
        return x >= viewX && x <= viewX + viewWidth && y >= viewY && y <= viewY + viewHeight;
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount returns false, and initStorage then skips the
     * directory tree.
     */
    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * A fixed whitelist of nativeIDs. RealnoteBaseScreen counts only while no scene is selected,
     * so once a scene is selected, touches on the base screen go to the scene view.
     */
    private Boolean isTouchableTag(String testId) {
        return (testId.equals("RealnoteButton") || testId.equals("MenuBar") || testId.equals("SignIn") || testId.equals("Hint") || testId.equals("ArTouchable") || (testId.equals("RealnoteBaseScreen") && Scenes.Companion.getSelectedScene() == null));
    }

    /**
     * Task listeners added without an executor run on the main thread. handleDynamicLink blocks on
     * network futures, so it is moved to the AsyncTask pool.
     */
    private void onDynamicLinkTask(Task task) {
        if (!task.isSuccessful()) {
            AppLogger.instance.logWarning(tag, "Getting pending invitations was not successful!");
        } else {
            AsyncTask.execute(() -> MainActivity.this.handleDynamicLink(task));
        }
    }

    /**
     * Applies a fixed set of system UI visibility flags to the decor view. It must run on the UI
     * thread, so other threads go through hideSystemUiAsync.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(4098);
    }

    /**
     * OK button of showAlert: hides the system bars again after the dialog.
     */
    private void onErrorDialogOk(DialogInterface dialog, int whichButton) {
        hideSystemUiAsync();
    }

    /**
     * Runs on a worker thread and blocks on each request. It handles up to four things from one
     * link: a one-time invite report, a "sceneGuid" turned into a like_intent, a
     * "share_scene_guid" posted to note/shareNote, and campaign data sent to analytics.
     */
    private void handleDynamicLink(Task task) {
        PendingDynamicLinkData data = (PendingDynamicLinkData) task.getResult();
        AppLogger.instance.logVerbose(tag, String.valueOf(data));
        if (data != null) {
            AppLogger.instance.logVerbose(tag, "Firebase Query Params" + data.toString());
            Uri inviteLinkUri = data.getLink();
            if (inviteLinkUri != null) {
                // The flag is set before the request, so the invite report is attempted once per
                // lifetime of Global's state even if the request fails.
                if (!Global.INSTANCE.isInviteClicked()) {
                    Global.INSTANCE.setInviteClicked(true);
                    String userid = inviteLinkUri.getQueryParameter("userid");
                    if (userid != null) {
                        AppLogger.instance.logInfo(tag, "Invite Link received from user id: " + userid);
                        HashMap<String, Object> param = new HashMap<>();
                        param.put("userid", userid);
                        CompletableFuture future = HttpManager.Companion.getInstance().fetchStringAsync("note/invitedUserActive", param);
                        try {
                            // future.get() blocks this worker thread until the backend answers.
                            // Failures are only logged.
                            String backendResponse = (String) future.get();
                            if (backendResponse != null) {
                                AppLogger.instance.logInfo(tag, "Report to server complete with answer: " + backendResponse);
                            }
                        } catch (Exception e) {
                            Util.instance.logException(e);
                        }
                    }
                }

                String sceneGuid = inviteLinkUri.getQueryParameter("sceneGuid");
                String shareSceneGuid = inviteLinkUri.getQueryParameter("share_scene_guid");
                // Boolean.valueOf(null) is false, so a link without isGpsNote is sent as not a GPS
                // note.
                Boolean isReference = Boolean.valueOf(inviteLinkUri.getQueryParameter("isGpsNote"));
                String userid = inviteLinkUri.getQueryParameter("userid");
                if (sceneGuid != null) {
                    AppLogger.instance.logInfo(tag, "Share Link received for note with guid: " + sceneGuid);
                    pendingIntentType = "like_intent";
                    pendingIntentValue = sceneGuid;
                    // The scene link takes the same route as a like notification and is sent to
                    // React at once.
                    dispatchPendingIntent();
                }
                if (shareSceneGuid != null) {
                    AppLogger.instance.logVerbose(tag, "Share Link received for RefNote with guid: " + shareSceneGuid);
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("sourceUserId", userid);
                    param.put("isGpsNote", isReference);
                    param.put("shareNoteGuid", shareSceneGuid);
                    ArrayList<String> targetUserArray = new ArrayList<>();
                    // The receiving user is always the user signed in on this device.
                    targetUserArray.add(Global.INSTANCE.getUserId());
                    param.put("targetUserArray", targetUserArray);
                    // Unlike the invite report, the share fields are serialized to one JSON string
                    // under the single key "data", e.g.
                    // data={"shareNoteGuid":"…","isGpsNote":false,…}.
                    HashMap requestParams = new HashMap();
                    requestParams.put("data", new JSONObject(param).toString());

                    CompletableFuture future = HttpManager.Companion.getInstance().fetchStringAsync("note/shareNote", requestParams);
                    try {
                        String backendResponse = (String) future.get();
                        if (backendResponse != null) {
                            AppLogger.instance.logInfo(tag, "JJ1 Report to server complete with answer: " + backendResponse);
                        }
                    } catch (ExecutionException | InterruptedException e) {
                        Util.instance.logException(e);
                    }
                }
                // Campaign values sit three bundles deep: scionData, scionData again, then _cmp.
                // An event is logged only when source and campaign are both present, and medium
                // may be null.
                Bundle inviteLinkExtras = data.getExtensions();
                if (inviteLinkExtras != null) {
                    Bundle scionData = inviteLinkExtras.getBundle("scionData");
                    if (scionData != null) {
                        Bundle innerScionData = scionData.getBundle("scionData");
                        if (innerScionData != null) {
                            Bundle cmpData = innerScionData.getBundle("_cmp");
                            if (cmpData != null) {
                                String source = cmpData.getString("source");
                                String campaign = cmpData.getString("campaign");
                                String medium = cmpData.getString("medium");

                                AppLogger.instance.logInfo(tag, "Marketing link with parameters: " + source + ", " + campaign + ", " + medium);
                                if (source != null && campaign != null) {
                                    Bundle analyticsParams = new Bundle();
                                    analyticsParams.putString("source", source);
                                    analyticsParams.putString("medium", medium);
                                    analyticsParams.putString("campaign", campaign);
                                    firebaseAnalytics.logEvent("campaign_details", analyticsParams);
                                }
                            }
                        }
                    }
                } else {
                    AppLogger.instance.logWarning(tag, "inviteLinkUri was null!");
                }
            } else {
                AppLogger.instance.logWarning(tag, "PendingDynamicLinkData was null! Maybe there was no invite link to click on");
            }
        }
    }

    /**
     * Runs on a worker thread. The token is stored in preferences only after the backend returns a
     * non-null answer. Only then does it start the notification timer (tooltips already shown and
     * no timer running) and check for a dynamic link, so a failed save skips both.
     */
    private void handleInstanceIdTask(Task task) {
        String token = ((InstanceIdResult) task.getResult()).getToken();
        AppLogger.instance.logInfo(tag, "Token received");
        AppLogger.instance.logInfo(tag, "Previous device token was never saved or is a new token");
        HashMap<String, Object> param = new HashMap<>();
        param.put("userId", Global.INSTANCE.getUserId());
        param.put("deviceToken", token);
        CompletableFuture future = HttpManager.Companion.getInstance().fetchStringAsync("account/saveDeviceToken", param);
        try {
            String backendResponse = (String) future.get();
            if (backendResponse != null) {
                AppLogger.instance.logInfo(tag, "Saving device token complete with answer: " + backendResponse);
                Global.INSTANCE.setPreferenceString("deviceToken", token);
                if (Global.INSTANCE.getPreferenceBoolean("one.realnote.app.tooltipsAlreadyShown") && notificationTimer == null) {
                    startNotificationTimer();
                }
                checkDynamicLink();
            }
        } catch (ExecutionException e) {
            Util.instance.logException(e);
        } catch (InterruptedException e) {
            Util.instance.logException(e);
        }
    }

    /**
     * getWindowVisibleDisplayFrame gives the part of the window not covered by system windows such
     * as the soft keyboard. The rectangle is cached in windowFrame and sent to React only when the
     * bridge manager exists.
     */
    private void onRootLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Rect r = new Rect();
        this.reactContainer.getRootView().getWindowVisibleDisplayFrame(r);
        this.windowFrame = r;
        if (RealnoteManager.Companion.getInstance() != null) {
            AppLogger.instance.logVerbose(tag, "sendEvent_WindowResized" + " " + "top:" + " " + r.top + " " + "bottom" + r.bottom + "\n");
            RealnoteManager.Companion.getInstance().sendEvent_WindowResized(r);
        }
    }

    /**
     * Same split as onDynamicLinkTask: the blocking token upload runs off the main thread.
     */
    private void onInstanceIdComplete(Task task) {
        if (!task.isSuccessful()) {
            AppLogger.instance.logWarning(tag, "getInstanceId failed");
        } else {
            AsyncTask.execute(() -> MainActivity.this.handleInstanceIdTask(task));
        }
    }

    /**
     * Builds and shows a dialog, so it needs the UI thread. Use showAlertOnUi from elsewhere.
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, (dialog, which) -> {
            MainActivity.this.onErrorDialogOk(dialog, which);
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Passing true makes the debug view invisible and false makes it visible. setTouchBlockedOnUi
     * passes the blocked flag, so the overlay is hidden while touches are blocked. A missing debug
     * view is skipped.
     */
    private void setDebugVisible(boolean visible) {
        try{
        if (visible) {
            if (this.debugView != null) {
                this.debugView.setVisibility(View.INVISIBLE);
            }
        } else if (this.debugView != null) {
            this.debugView.setVisibility(View.VISIBLE);
        }
        } catch (Exception e){
            Util.instance.logException(e);
        }
    }

    /**
     * Clears every system UI flag set by hideSystemUi. UI thread only, so use showSystemUiOnUi
     * from elsewhere.
     */
    private void showSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

    }

    public void logEvent(String event){
        Bundle params = new Bundle();
        logEventWithBundle(event, params);
    }

    /**
     * Gets the analytics instance lazily, because this can be reached before onCreate has assigned
     * it. Errors are logged and the event is dropped.
     */
    public void logEventWithBundle(String event, Bundle params){
        try {
            if(firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            }
            firebaseAnalytics.logEvent(event, params);
        } catch (Exception e) {
            Util.instance.logException(e);
        }
    }

    /**
     * One 200 ms pulse. API 26 and up use VibrationEffect, older versions the plain duration call.
     * It does nothing before onCreate has fetched the vibrator or when the vibrationOff preference
     * is true.
     */
    public void vibrate() {
        if (this.vibrator != null && !Global.INSTANCE.getPreferenceBoolean("one.realnote.app.vibrationOff")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                this.vibrator.vibrate(200);
            }
        }
    }


    /**
     * Copies default SharedPreferences into Global. Numbers are stored as strings and parsed here,
     * so a non-numeric value throws NumberFormatException to the caller, onCreate or onResume,
     * which log it and skip their remaining steps.
     */
    public void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        if (this.debugView != null) {
            this.debugView.setShowPerformanceData(Global.INSTANCE.isPendingSync());
        }

        Global.INSTANCE.setMinConfidence(Float.parseFloat(prefs.getString("detection_min_confidence", "0.05")));

        Global.INSTANCE.setBrutalDelta(Float.parseFloat(prefs.getString("brutal_delta", "0.2")));

        // Builds one similarity level and upper bound per match. Level i is the threshold minus i
        // deltas, and its bound is that level plus the distance offset. Example: threshold 0.8,
        // delta 0.1, offset 0.05 and 3 matches give levels 0.8, 0.7, 0.6 and bounds 0.85, 0.75,
        // 0.65. Zero matches give empty arrays.
        int numOfBounds = Global.INSTANCE.getNumOfMatches();
        float threshold = Global.INSTANCE.getSimilarityThreshold();
        Global.INSTANCE.setSimilarityLevels(new double[numOfBounds]);
        Global.INSTANCE.setUpperBounds(new double[numOfBounds]);
        for (int i = 0; i < numOfBounds; i++) {
            Global.INSTANCE.getSimilarityLevels()[i] = threshold;
            Global.INSTANCE.getUpperBounds()[i] = Global.INSTANCE.getSimilarityLevels()[i] + Global.INSTANCE.getDistanceOffset();
            threshold -= Global.INSTANCE.getThresholdDelta();
        }

        Global.INSTANCE.setAnchorLabelPercentage(Float.parseFloat(prefs.getString("percentage_of_anchor_labels_found", "0.4")));
        Global.INSTANCE.setPaddingValue(Float.parseFloat(prefs.getString("padding_value", "0.025")));

        Global.INSTANCE.setMaxScenesOnScreen(Integer.parseInt(prefs.getString("maxNumberOfScenesOnScreen", "3")));

        Global.INSTANCE.setMaxDistanceForNewGpsNotes(Integer.parseInt(prefs.getString("maxDistanceForNewGpsNotes", "10")));

        Global.INSTANCE.setNoOwnNotes(prefs.getBoolean("noOwnNotes", false));

        Global.INSTANCE.setBrutalAlex(prefs.getBoolean("brutalAlex", false));

        Global.INSTANCE.setStopNearNotesDownload(prefs.getBoolean("one.realnote.app.stopNearNotesDownload", false));
        Global.INSTANCE.setShowDebugAiDetections(prefs.getBoolean("one.realnote.app.showDebugAiDetections", false));
        Global.INSTANCE.setShowShadows(prefs.getBoolean("showShadows", false));
        Global.INSTANCE.setDebugMode(prefs.getBoolean("debug", false));
        // Runs last, after every setting above is in Global.
        Scenes.Companion.getInstance().refreshScenes();
    }

    /**
     * Acts only on a running timer (state -1) and stores the pause moment in place of the state.
     * Example: started at elapsed 1 000 ms and paused at 8 000 ms, the field becomes 8 000 and the
     * timer is cancelled and dropped.
     */
    public void pauseNotificationTimer() {
        if (!shareReady && notificationTimer != null) {
            AppLogger.instance.logInfo(tag, "NotificationTimer was paused");
            if (notificationTimerRemaining == -1L) {
                notificationTimerRemaining = SystemClock.elapsedRealtime();
                notificationTimer.cancel();
                notificationTimer.purge();
                notificationTimer = null;
            }
        }
    }

    /**
     * The last share received. It is held until sendSharedDataToReact. A width or height of -1
     * means unknown.
     */
    String sharedText = null;
    String sharedImageUri = null;
    String sharedType = null;
    int sharedImageWidth = -1;
    int sharedImageHeight = -1;
    void handleShareIntent(Intent intent) {
        sharedType = intent.getType();
        if ("text/plain".equals(sharedType)) {
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        } else if (sharedType.startsWith("image/gif")) {
            try {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                sharedImageUri = imageUri.toString();
                Bitmap bitMap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                sharedImageWidth = bitMap.getWidth();
                sharedImageHeight = bitMap.getHeight();
            } catch (Exception e) {
                Util.instance.logException(e);
            }
        } else if (sharedType.startsWith("image/")) {
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            String path = null;
            sharedImageWidth = -1;
            sharedImageHeight = -1;
            try {
                Bitmap bitMap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                sharedImageWidth = bitMap.getWidth();
                sharedImageHeight = bitMap.getHeight();
                // The "_data" column of a media content URI holds its file-system path. It can be
                // null, and then a copy is always made.
                String[] filePathColumn = new String[]{"_data"};
                Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                cursor.close();

                // create copy and handle realpath ourselves
                if (path == null || !path.contains(copiedImagesDirectory)) {
                    if (path != null && path.endsWith(".png")) {
                        path = copiedImagesDirectory + "copied" + UUID.randomUUID().toString() + ".png";
                        BitmapUtils.instance.savePng(bitMap, path);
                    } else {
                        path = copiedImagesDirectory + "copied" + UUID.randomUUID().toString() + ".jpg";
                        BitmapUtils.instance.saveJpeg(bitMap,path);
                    }
                }
                AppLogger.instance.logInfo("DEBUG", "WIDTH: " + sharedImageWidth);
                AppLogger.instance.logInfo("DEBUG", "HEGHT: " + sharedImageHeight);
                sharedImageUri = "file://" + path;
                // The size was read before this, so the bitmap can be freed once any copy is
                // saved.
                bitMap.recycle();
            } catch (Exception e) {
                Util.instance.logException(e);
            }
        }
    }

    /**
     * Sends the held action to React as "receivedNotificationIntent", with the value under
     * "userid" or "sceneGuid" depending on type. Any other type is only cleared. The bridge
     * manager is called without a null check, so it must exist whenever a type is pending.
     */
    public void dispatchPendingIntent() {
        AppLogger.instance.logInfo(tag, "Check notification intent, data: " + pendingIntentType);
        if (!pendingIntentType.isEmpty()) {
            WritableNativeMap params = new WritableNativeMap();
            if (pendingIntentType.equals("follow_intent")) {
                params.putString("type", "follow_intent");
                params.putString("userid", pendingIntentValue);
                RealnoteManager.Companion.getInstance().sendEvent("receivedNotificationIntent", params);
            } else if (pendingIntentType.equals("like_intent")) {
                params.putString("type", "like_intent");
                params.putString("sceneGuid", pendingIntentValue);
                RealnoteManager.Companion.getInstance().sendEvent("receivedNotificationIntent", params);
            } else if (pendingIntentType.equals("comment_intent")) {
                params.putString("type", "comment_intent");
                params.putString("sceneGuid", pendingIntentValue);
                RealnoteManager.Companion.getInstance().sendEvent("receivedNotificationIntent", params);
            } else if (pendingIntentType.equals("shared_note_intent")) {
                params.putString("type", "shared_note_intent");
                params.putString("userid", pendingIntentValue);
                RealnoteManager.Companion.getInstance().sendEvent("receivedNotificationIntent", params);
            }
            // Reset after sending so the same action is not delivered twice.
            pendingIntentType = "";
            pendingIntentValue = "";
        }
    }

    /**
     * Schedules StartupActivity to launch 100 ms from now through AlarmManager, then ends the
     * process. FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
     */
    public void restartApp() {
        Intent mainActivity = new Intent(this, StartupActivity.class);
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, 123456, mainActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    /**
     * Copies text and image URI, then clears them before sending, so a second call sends nothing.
     * Type and size are not cleared. If sending throws, the data is already cleared and is lost.
     */
    public void sendSharedDataToReact() {
        try {
            if (sharedText != null || sharedImageUri != null) {
                String type = sharedType;
                String text = sharedText;
                String imageUri = sharedImageUri;
                sharedText = null;
                sharedImageUri = null;
                RealnoteManager.Companion.getInstance().sendEventSharedData(type, text, imageUri, sharedImageWidth, sharedImageHeight);

            }
        } catch (Exception e) {
            Util.instance.logException(e);
        }
    }

    /**
     * Acts only on a paused timer: no timer object, and a state that is neither 0 nor -1. What is
     * left of the 20 s after the time run until the pause becomes the new delay, and the state is
     * set back to -1 (running).
     */
    public void resumeNotificationTimer() {
        if (!shareReady && notificationTimer == null && notificationTimerRemaining != 0 && notificationTimerRemaining != -1) {
            AppLogger.instance.logInfo(tag, "NotificationTimer was resumed");
            // Example: started at 1 000 ms and paused at 8 000 ms, 7 000 ms had run, so 13 000 ms
            // remain.
            long remainingDuration = 20000L - (this.notificationTimerRemaining - this.notificationTimerStart);
            AppLogger.instance.logInfo(tag, "Remaining share timer duration is: " + remainingDuration + " ms");
            if (remainingDuration > 0) {
                // Moves the start back by the time already run (7 000 ms in the example), so a
                // later pause measures the whole elapsed time.
                notificationTimerStart = SystemClock.elapsedRealtime() - (20000L - remainingDuration);
                notificationTimerRemaining = -1L;
                notificationTimer = new Timer();
                notificationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        AppLogger.instance.logInfo(tag, "NotificationTimer has reached 10 seconds -> shareNotification can now be received");
                        FirebaseMessagingService.Companion.enableShareNotifications();
                        shareReady = true;
                    }
                }, remainingDuration);
                return;
            }
            // Nothing left, because the pause came at or after 20 s, so share notifications are
            // enabled at once without a timer.
            AppLogger.instance.logInfo(tag, "NotificationTimer has reached 10 seconds -> shareNotification can now be received");
            FirebaseMessagingService.Companion.enableShareNotifications();
            shareReady = true;
        }
    }

    /**
     * Copy the asset at the specified path to this app's data directory.
     * If the asset is a directory, its contents are also copied.
     *
     * @param currentSubDir Path to asset, relative to app's assets directory.
     */
    public void copyAssetFolder(String currentSubDir) {
        // Covers one level of nesting. Each entry of a subfolder is copied as a single file, so
        // "models/chair/chair.obj" lands in the type directory of "models/chair".
        // AssetManager.list returns an empty array for a plain file, which is how files and
        // folders are told apart.
        AssetManager assetManager = this.getAssets();
        try {
            for (String asset : assetManager.list(currentSubDir)) {
                String[] assets = assetManager.list(currentSubDir + "/" + asset);
                if (assets == null || assets.length == 0) {
                    copyAssetFile(currentSubDir, asset);
                } else {
                    String newFolder = currentSubDir + "/" + asset;
                    Util.instance.getTypeDirectory(newFolder, this);
                    for (String subAsset : assets) {
                        copyAssetFile(newFolder, subAsset);
                    }
                }
            }
        } catch (IOException ex) {
            Util.instance.logException(ex);
        }
    }

    /**
     * The token arrives through onInstanceIdComplete, and the upload then runs on a worker thread
     * in handleInstanceIdTask.
     */
    public void registerDeviceToken() {
        try {
            Global.INSTANCE.getPreferenceString("deviceToken");
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> MainActivity.this.onInstanceIdComplete(task));
        } catch (Exception e) {
            Util.instance.logException(e);
        }
    }

    public boolean isActivated() {
        return this.activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    /**
     * Passed to the delegate's constructor by createReactDelegate.
     */
    protected String getAppKey() {
        return "realnote";
    }

    /**
     * Creates the delegate that hosts the React views of this activity.
     */
    protected RealnoteReactActivityDelegate createReactDelegate() {
        // Protected, so a subclass can supply its own delegate. onCreate calls it only after
        // setContentView, once the reactContainer view exists.
        return new RealnoteReactActivityDelegate(this, getAppKey());
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }

    public void setTouchBlocked(boolean blocked) {
        this.touchBlocked = blocked;
    }

    public AsyncStorageReader getNativeInterface() {
        return nativeInterface;
    }

    /**
     * Assigned in onCreate. Both the React hit test and the layout listener work on it.
     */
    public  FrameLayout reactContainer   = null;

    /**
     * Last visible display frame seen by onRootLayoutChanged.
     */
    public Rect windowFrame = new Rect();

    /**
     * Called by React when JavaScript doesn't handle back. It goes straight to the superclass,
     * skipping this class's onBackPressed and its process exit.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        AppLogger.instance.logInfo(tag,"invokeDefaultOnBackPressed");
        try{
            super.onBackPressed();
        } catch (Exception e){
            Util.instance.logException(e);
        }
    }


    /**
     * event.getX/getY here are window-relative. Adding topFrame's screen y makes them comparable
     * with getLocationOnScreen in the hit test, and x is used unchanged. The choice of target is
     * fixed at ACTION_DOWN: the scene view gets the gesture if it consumes it, otherwise normal
     * dispatch runs.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        try {
            int x = (int) event.getX();
            int y = (int) event.getY();
            int surfaceHeight = RealnoteGlRenderer.getInstance().surfaceHeight;
            int surfaceWidth = RealnoteGlRenderer.getInstance().surfaceWidth;
            int action = event.getActionMasked();
            boolean touchedOutsideReact = false;
            if (!touchBlocked) {
                int[] topFrameLocation = new int[2];
                topFrame.getLocationOnScreen(topFrameLocation);

                View screenView = findReactViewAt(x, y + topFrameLocation[1]);

                touchedOutsideReact = screenView == null;
            }

            // set when a gesture starts; true if it started outside the React touchables
            if (action == MotionEvent.ACTION_DOWN) {
                // Fixed for the whole gesture, so a drag that starts on the scene and moves over a
                // React button keeps going to the scene view, and the reverse.
                touchOnReact = touchedOutsideReact;
            }

            // A consumed event never reaches the React views.
            if (touchOnReact && RealnoteSceneViewFragment.Companion.handleTouch(event)) {
                return true;
            }

            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            Util.instance.logException(e);
        }
        // Reached only when an exception was thrown above.
        return false;
    }

    /**
     * Forwarded to the React delegate. It is dropped when there is no delegate, before onCreate or
     * after onDestroy.
     */
    @Override
	public void requestPermissions(
            String[] permissions,
            int requestCode,
            PermissionListener listener) {
         if (reactDelegate != null) {
             reactDelegate.requestPermissions(permissions, requestCode, listener);
         }
    }

    /**
     * Only the magnetic-field sensor matters. HIGH and MEDIUM record the accuracy and also turn
     * detection on. LOW and UNRELIABLE only record it and leave the detection flag as it was.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        /*
        The returned accuracy is one of [SensorManager.SENSOR_STATUS_ACCURACY_HIGH],
        [SensorManager.SENSOR_STATUS_ACCURACY_LOW],
        [SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM]
        or [SensorManager.SENSOR_STATUS_UNRELIABLE]
        */
        AppLogger.instance.logVerbose(tag,"onAccuracyChanged: " + sensor.toString() + " " + String.valueOf(accuracy));

        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            AppLogger.instance.logInfo(tag, "Magnetic sensor accuracy changed");
            switch (accuracy) {
                case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                    Global.INSTANCE.setMagneticAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
                    Global.INSTANCE.setEnabledFlag(true);
                    AppLogger.instance.logVerbose(tag,"Magnetic accuracy high");
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    Global.INSTANCE.setMagneticAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
                    break;
                case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    Global.INSTANCE.setMagneticAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
                    Global.INSTANCE.setEnabledFlag(true);
                    AppLogger.instance.logVerbose(tag,"Magnetic accuracy medium");
                    break;
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    Global.INSTANCE.setMagneticAccuracy(SensorManager.SENSOR_STATUS_UNRELIABLE);
                    break;
            }
        }
    }

    /**
     * A picker result with RESULT_OK sends the image URI and the copy directory to React. Any
     * other result, including a cancelled picker or another request code, first sends a no-result
     * event and then goes to the delegate, but only while a delegate exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == Global.PICK_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
			AppLogger.instance.logInfo(tag,"Received result!!");
            Uri fullPhotoUri = intent.getData();
            if (RealnoteManager.Companion.getInstance() != null && fullPhotoUri != null) {
                RealnoteManager.Companion.getInstance().sendResultPictureToReact(fullPhotoUri, this.getContentResolver(), this.copiedImagesDirectory);
            }
        } else if ( reactDelegate != null) {
            AppLogger.instance.logInfo(tag,"no result!!");
            if (RealnoteManager.Companion.getInstance() != null) {
                RealnoteManager.Companion.getInstance().sendNoResultPictureToReact();
            }
            reactDelegate.onActivityResult(requestCode, resultCode, intent);
        }
    }


    /**
     * The delegate gets the first chance. If it doesn't handle back, the default back handling
     * runs and then System.exit(0) ends the process. Without a delegate, back does nothing.
     */
    @Override
    public void onBackPressed() {
        AppLogger.instance.logInfo(tag, "onBackPressed");
        if (reactDelegate != null && !reactDelegate.onBackPressed()) {
            AppLogger.instance.logInfo(tag, "onBackPressed: exit");
            super.onBackPressed();
            System.exit(0);
        }
    }

    /**
     * Rebroadcasts the new configuration as an app-wide broadcast with action
     * "onConfigurationChanged" and extra "newConfig", for any receiver listening for it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
        AppLogger.instance.logInfo(this.tag, "onConfigurationChanged");
    }

    /**
     * The whole setup is one try block, so the first failing step stops the rest and leaves
     * startupComplete false. Global's context is set before anything reads Global, and the
     * instance is set before loadPreferences. The delegate is created after setContentView because
     * it needs the reactContainer view.
     */
    @Override
    @SuppressLint({"SourceLockedOrientationActivity"})
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            AppLogger.instance.logInfo(this.tag, "onCreate");

            if (debugDirectory != null) {
                AppLogger.instance.logWarning(tag, "onCreate with DIRTY Instance");
            }

            firebaseAnalytics = FirebaseAnalytics.getInstance(this);

            AppLogger.instance.logInfo(MainActivity.this.tag, "set Global.contextOfApplication in MainActivity ");
            Global.INSTANCE.setAppContext(getApplicationContext());
            Global.startTime = DateTime.now();
            // Ends onCreate early with startupComplete still false, so onResume will skip its
            // setup.
            if (Global.INSTANCE.getAppContext() == null) {
                AppLogger.instance.logWarning(this.tag, "Global.contextOfApplication == null ");
                return;
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // locks the orientation to portrait
            setInstance(this);
            FirebaseApp.initializeApp(getApplicationContext());
            loadPreferences(); // Set Shared Preference for getting i.e. brute_delta

            AppLogger.instance.logVerbose(this.tag, "onCreate ccc");

            // keep the screen from turning off
            super.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // The platform requires window features to be requested before setContentView, which
            // comes further down.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // fullscreen
            AppLogger.instance.logVerbose(tag, "onCreate bbb");
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

            // Fade animations for entering this activity.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            setContentView(R.layout.activity_main);

            screenshotMask = findViewById(R.id.screenshotMask);
            screenshotMaskHorizontal = findViewById(R.id.screenshotMaskHorizontalView);
            reactDelegate = createReactDelegate();
            View reactRootView = findViewById(R.id.reactContainer);
            reactDelegate.onCreate(savedInstanceState, reactRootView, "App");

            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            AppLogger.instance.logVerbose(MainActivity.this.tag, "onCreate aaa");
            hideSystemUiAsync();

            debugView = findViewById(R.id.debugView);
            // Only when isPendingSync is true does the debug view show performance data and send
            // its touches to onTouch.
            if (Global.INSTANCE.isPendingSync()) {
                if (debugView != null) {
                    this.debugView.setShowPerformanceData(true);
                    this.debugView.setOnTouchListener(this);
                }
            }

            reactContainer = findViewById(R.id.reactContainer);

            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                Util.instance.logException(e);
            }

            AppLogger.instance.logVerbose(MainActivity.this.tag, "onCreate onFinish");
            this.topFrame = findViewById(R.id.top);
            this.topFrame.setClipChildren(true);

            // see changes on main view
            reactContainer.getRootView();
            // Fires on every layout change of the container, for example when the keyboard opens,
            // so React always gets the current visible frame.
            reactContainer.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> onRootLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

            Intent intent ;
            intent = getIntent();
            String act = intent.getAction();
            String type  = intent.getType();


            // The launch intent is only stored here. Share data waits for sendSharedDataToReact,
            // and notification actions wait for dispatchPendingIntent. Extras are read only under
            // their named keys, with no "data" fallback as in onNewIntent. follow_intent_both_ways
            // maps to follow_intent, and updated_shared_note_intent maps to like_intent.
            if (Intent.ACTION_SEND.equals(act) && type != null) {
                if ("text/plain".equals(type) || type.startsWith("image/")) {
                    handleShareIntent(intent);
                }
            }  else if ("follow_intent".equals(act)) {
                AppLogger.instance.logInfo(MainActivity.this.tag, "follow_intent received");
                if (intent.getExtras() != null) {
                    pendingIntentValue = intent.getExtras().getString("userid");
                }
                pendingIntentType = "follow_intent";
            } else if ("follow_intent_both_ways".equals(act)) {
                AppLogger.instance.logInfo(MainActivity.this.tag, "follow_intent_both_ways received");
                if (intent.getExtras() != null) {
                    pendingIntentValue = intent.getExtras().getString("userid");
                }
                pendingIntentType = "follow_intent";
            } else if ("like_intent".equals(act)) {
                AppLogger.instance.logInfo(MainActivity.this.tag, "like_intent received");
                if (intent.getExtras() != null) {
                    pendingIntentValue = intent.getExtras().getString("sceneGuid");
                }
                pendingIntentType = "like_intent";
            } else if ("comment_intent".equals(act)) {
                AppLogger.instance.logInfo(MainActivity.this.tag, "comment_intent received");
                if (intent.getExtras() != null) {
                    pendingIntentValue = intent.getExtras().getString("sceneGuid");
                }
                pendingIntentType = "comment_intent";
            } else if ("shared_note_intent".equals(act)) {
                AppLogger.instance.logInfo(MainActivity.this.tag, "shared_note_intent received");
                if (intent.getExtras() != null) {
                    pendingIntentValue = intent.getExtras().getString("userid");
                }
                pendingIntentType = "shared_note_intent";

            } else if ("updated_shared_note_intent".equals(act)) {
                AppLogger.instance.logInfo(MainActivity.this.tag, "updated_shared_note_intent received");
                if (intent.getExtras() != null) {
                    pendingIntentValue = intent.getExtras().getString("sceneGuid");
                }
                pendingIntentType = "like_intent";
            }


            // The startup fragment comes from the layout. showSceneViewFragment later hides its
            // view.
            StartupFragment startup = (StartupFragment)getSupportFragmentManager().findFragmentById(R.id.startupFragment);
            startup.startAnimation();

            // Reached only when every step above succeeded, and it unlocks the setup in onResume.
            startupComplete = true;

            // Counts each creation of this activity, recreations included.
            Global.INSTANCE.setPreferenceInt("one.realnote.app.timesOpened", Global.INSTANCE.getPreferenceInt("one.realnote.app.timesOpened") + 1);

        } catch (Exception e) {
            Util.instance.logException(e);
        }
    }

    /**
     * Toggles the recorder and creates it on first use. toggleRecording returns the new state:
     * when recording stops, the callback receives the output file path; when it starts, the
     * callback is not called. On any exception the callback receives "".
     */
    public void stopRecording(ResultHandler<String> onStopRecording) {
        try {
            String videoOutputFilePath = "";
            if (videoRecorder == null) {
                initVideoRecorder();
            }
            isRecording = videoRecorder.toggleRecording();
            if (!isRecording) {
                AppLogger.instance.logInfo(tag, "STOP RECORDING");
                videoOutputFilePath = this.videoRecorder.getOutputFile().getAbsolutePath();
                AppLogger.instance.logInfo(tag, "Return video path: " + videoOutputFilePath);
                if (onStopRecording != null) {
                    onStopRecording.onResult(videoOutputFilePath);
                }
            } else {
                AppLogger.instance.logInfo(tag, "START RECORDING");
            }
        } catch (Exception e) {
            Util.instance.logException(e);
            if (onStopRecording != null) {
                onStopRecording.onResult("");
            }
        }
    }

    /**
     * Sets up everything on disk in a fixed order: type directories, a one-time model-folder
     * cleanup, asset copies, the app directory tree with .nomedia markers, then storage paths for
     * the other classes and loading their caches. It ends with a model-structure check, logcat
     * capture and activation. Any exception stops the rest, and activated stays false.
     */
    public void initStorage() {
        try {
            Util util = Util.instance;
            util.getTypeDirectory("stickers", this);
            util.getTypeDirectory("fonts", this);
            util.getTypeDirectory("models", this);
            util.getTypeDirectory("profilePictures", this);
            util.getTypeDirectory("screenshots", this);

            // Any stored value other than "2", a first run included, deletes every non-.txt entry
            // directly in the models folder. The version is then written, so this runs once.
            // File.delete fails on a non-empty subfolder, and that is only logged as false.
            if (!Global.INSTANCE.getPreferenceString("one.realnote.app.modelFolderVersion").equals("2")) {
                AppLogger.instance.logInfo(tag, "model folder was nut deleted yet");
                String path = this.getExternalFilesDir(null).getAbsolutePath() + "/one.realnote.app/models";
                File modelFolder = new File(path);
                if (modelFolder.exists()) {
                    File files[] = modelFolder.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (!file.getName().endsWith(".txt")) {
                                AppLogger.instance.logInfo(tag, "File with name " + file.getName() + " needs to be deleted");
                                boolean effect = file.delete();
                                AppLogger.instance.logInfo(tag, "File with name " + file.getName() + " was deleted: " + effect);
                            }
                        }
                    }
                }
                Global.INSTANCE.setPreferenceString("one.realnote.app.modelFolderVersion", "2");
            }

            // The copies come after the cleanup, so freshly copied models are not deleted by it.
            copyAssetFolder("stickers");
            copyAssetFolder("fonts");
            copyAssetFolder("models");
            copyAssetFolder("profilePictures");



            AppLogger.instance.logDebug(MainActivity.this.tag, "initStorage B");
            if (!isExternalStorageMounted()) {
                AppLogger.instance.logWarning(MainActivity.this.tag, "!! ExternalStorage is not writeable");

            } else {
                String path = this.getExternalFilesDir(null).getAbsolutePath() + "/one.realnote.app/";
                appDirectory = new File(path);

                File debugDir = new File(path + "debug/");
                File scenesDirectory = new File(path + "scenes/");
                File recoveryDirectory = new File(path + "recovery/");
                File contentDirectory = new File(path + "contents/");
                File clusterDirectory = new File(path + "imageAnchorClusters/");
                File gifDirectory = new File(path + "gifs/");
                File copiedImagesDirectory = new File(path + "copiedGalleryImages/");
                this.copiedImagesDirectory = copiedImagesDirectory.getAbsolutePath() + "/";

                util.getTypeDirectory("fonts", this);
                Global.INSTANCE.setProfilePicturesDirectory(util.getTypeDirectory("profilePictures", this));

                AppLogger.instance.logInfo(MainActivity.this.tag, String.format("mkdir: %s", path));
                // mkdirs returns false for a folder that already exists, hence the extra
                // isDirectory check. Each clause is true only if the folder truly cannot be
                // created. Evaluation stops at the first failure, so the folders after it are not
                // attempted, and appDirectory is nulled.
                if (!this.appDirectory.mkdirs() && !this.appDirectory.isDirectory()
                        || !debugDir.mkdirs() && !debugDir.isDirectory()
                        || !scenesDirectory.mkdirs() && !scenesDirectory.isDirectory()
                        || !recoveryDirectory.mkdirs() && !recoveryDirectory.isDirectory()
                        || !contentDirectory.mkdirs() && !contentDirectory.isDirectory()
                        || !copiedImagesDirectory.mkdirs() && !copiedImagesDirectory.isDirectory()
                        || !clusterDirectory.mkdirs() && !clusterDirectory.isDirectory()
                        || !gifDirectory.mkdirs() && !gifDirectory.isDirectory()) {
                    AppLogger.instance.logWarning(MainActivity.this.tag, "Failed to create directory: " + appDirectory.getPath());
                    appDirectory = null;
                }

                gifsDirectory = gifDirectory.getPath()+"/";

                debugDirectory = debugDir.getPath() + "/";

                // An empty .nomedia file makes the Android media scanner skip the folder, so
                // scenes, contents and the other folders below don't show up in galleries.
                File hideScenesFile = new File(scenesDirectory.getPath() + "/.nomedia");
                if (!hideScenesFile.exists()) {
                    util.writeFile(hideScenesFile.getPath(), "");
                }

                File hidecontentDirectory = new File(contentDirectory.getPath() + "/.nomedia");
                if (!hidecontentDirectory.exists()) {
                    util.writeFile(hidecontentDirectory.getPath(), "");
                }

                File hideClusterFile = new File(clusterDirectory.getPath() + "/.nomedia");
                if (!hideClusterFile.exists()) {
                    util.writeFile(hideClusterFile.getPath(), "");
                }

                File hidedebugFile = new File(debugDir.getPath() + "/.nomedia");
                if (!hidedebugFile.exists()) {
                    util.writeFile(hidedebugFile.getPath(), "");
                }

                File hidefontsFile = new File(path + "fonts/.nomedia");
                if (!hidefontsFile.exists()) {
                    util.writeFile(hidefontsFile.getPath(), "");
                }

                File hidemodelsFile = new File(path + "models/.nomedia");
                if (!hidemodelsFile.exists()) {
                    util.writeFile(hidemodelsFile.getPath(), "");
                }

                File hideprofilesFile = new File(path + "profilePictures/.nomedia");
                if (!hideprofilesFile.exists()) {
                    util.writeFile(hideprofilesFile.getPath(), "");
                }

                File hidescreensFile = new File(path + "screenshots/.nomedia");
                if (!hidescreensFile.exists()) {
                    util.writeFile(hidescreensFile.getPath(), "");
                }

            }

            // Empty when storage isn't mounted or directory creation failed, and the paths below
            // then begin at the filesystem root.
            String rootPath = "";
            if (appDirectory != null){
                rootPath = appDirectory.getPath();
            }

            SceneRecovery.Companion.setRecoveryDirectory(rootPath + "/recovery/");
            Scene.Companion.setScenesDirectory(rootPath + "/scenes/");
            ImageAnchorCluster.LocalCache.setStorageDir(rootPath + "/imageAnchorClusters/");
            Note.Companion.setContentDir(util.getTypeDirectory("contents", this));

            AppLogger.instance.logDebug(MainActivity.this.tag, "initStorage C");

            ArModelNode.Companion.setBasePath(util.getTypeDirectory("models", this));

            ContentTemplates.setBasePath(util.getTypeDirectory("models", this));
            ContentTemplates.getInstance().loadFromSdCardAsync(null);


            // setup upload queue for uploading scenes
            SceneUploadQueue.Companion.getInstance().loadFromSdcard();

            // set up scene repository for cached scenes
            Scenes.Companion.getInstance().loadAllScenesFromLocalCache();

            // The only place nativeInterface is created.
            nativeInterface = new AsyncStorageReader();
            AppLogger.instance.logDebug(MainActivity.this.tag, "initStorage D");

            // loose files in the model folder mean the old model structure is still in place
            File modelDownloadsDirectory = new File(ArModelNode.Companion.getBasePath());
            File[] files = modelDownloadsDirectory.listFiles();
            boolean needsDownload = false;
            for (File file : files) {
                if (!file.isDirectory() && !file.getName().equals(".nomedia") && !file.getName().endsWith(".zip") && !file.getName().endsWith(".txt")) {
                    needsDownload = true;
                }
            }

            if (needsDownload) {
                AppLogger.instance.logInfo(tag, "No new model structure found -> delete cache to trigger new downloads");
                ModelManager.INSTANCE.clearCache();
            } else {
                AppLogger.instance.logInfo(tag, "New model structure found -> all good");
            }

            // Log capture and activation come last, so activated is true only when the whole
            // storage setup succeeded.
            startLogcat();
            setActivated(true);
            AppLogger.instance.logInfo(this.tag, "Activated is set to true");
        } catch (Exception e) {
            Util.instance.logException(e);
        }
    }


    /**
     * Configures a new recorder for the current orientation and the full real screen size, and
     * attaches the scene view that RealnoteSceneViewFragment holds at this moment.
     */
    public void initVideoRecorder() {
        this.videoRecorder = new VideoRecorder();
        int config = this.getResources().getConfiguration().orientation;
        this.videoRecorder.configureFromProfile(8, config);
        this.videoRecorder.setVideoSize(this.getScreenWidth(), this.getScreenHeight());
        this.videoRecorder.setSceneView(RealnoteSceneViewFragment.Companion.getSceneView());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.instance.logInfo(MainActivity.this.tag, "on destroy");

        if (reactDelegate != null) {
            reactDelegate.onDestroy();
            reactDelegate = null;
        }

        LocationService.getInstance().onDestroy();

        MainActivity.instance = null;

    }

    /**
     * Volume down always returns false, so the system handles it. When isPendingSync is true,
     * volume up opens the React Native developer settings with request code 2. Other keys go to
     * the delegate and then the superclass. Without a delegate nothing is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }
        if (reactDelegate != null) {
            if (Global.INSTANCE.isPendingSync()) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    startActivityForResult(new Intent(this, DevSettingsActivity.class), 2);
                    return true;
                }
                if (!reactDelegate.onKeyDown(keyCode, event) && !super.onKeyDown(keyCode, event)) {
                    return false;
                }
                return true;
            } else if (reactDelegate.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without a delegate this returns false and never calls the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return (this.reactDelegate != null) && (this.reactDelegate.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event));
    }

    /**
     * Unlike the launch path, share data is sent to React at once, and a missing named extra falls
     * back to the "data" extra. An action is dispatched only when Global has a non-empty current
     * place, otherwise it stays pending. setIntent is not called, so getIntent(), which
     * checkDynamicLink reads, still returns the launch intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        try {
            String action = intent.getAction();
            String type = intent.getType();
            AppLogger.instance.logInfo(tag, "onNewIntent: " + action + "  " + type);
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if ("text/plain".equals(type) || type.startsWith("image/")) {
                    handleShareIntent(intent);
                    sendSharedDataToReact();
                }
            } else if ("shared_note_intent".equals(action)) {
                AppLogger.instance.logInfo(tag, "follow_intent shared_note_intent");
                pendingIntentType = "shared_note_intent";
                if (intent.getExtras() != null) {
                    // Notifications may carry the value under "userid" or under "data". If neither
                    // key exists, the value becomes null.
                    if (intent.getExtras().containsKey("userid")) {
                        pendingIntentValue = intent.getExtras().getString("userid");
                    } else {
                        pendingIntentValue = intent.getExtras().getString("data");
                    }
                }
                if (!Global.INSTANCE.getCurrentPlace().isEmpty()) {
                    dispatchPendingIntent();
                }
            } else if ("updated_shared_note_intent".equals(action)) {
                AppLogger.instance.logInfo(tag, "follow_intent shared_note_intent");
                pendingIntentType = "like_intent";
                if (intent.getExtras() != null) {
                    if (intent.getExtras().containsKey("sceneGuid")) {
                        pendingIntentValue = intent.getExtras().getString("sceneGuid");
                    } else {
                        pendingIntentValue = intent.getExtras().getString("data");
                    }
                }
                if (!Global.INSTANCE.getCurrentPlace().isEmpty()) {
                    dispatchPendingIntent();
                }
            } else if ("follow_intent".equals(action)) {
                AppLogger.instance.logInfo(tag, "follow_intent received");
                pendingIntentType = "follow_intent";
                if (intent.getExtras() != null) {
                    if (intent.getExtras().containsKey("userid")) {
                        pendingIntentValue = intent.getExtras().getString("userid");
                    } else {
                        pendingIntentValue = intent.getExtras().getString("data");
                    }
                }
                if (!Global.INSTANCE.getCurrentPlace().isEmpty()) {
                    dispatchPendingIntent();
                }
            } else if ("follow_intent_both_ways".equals(action)) {
                AppLogger.instance.logInfo(tag, "follow_intent received");
                pendingIntentType = "follow_intent";
                if (intent.getExtras() != null) {
                    if (intent.getExtras().containsKey("userid")) {
                        pendingIntentValue = intent.getExtras().getString("userid");
                    } else {
                        pendingIntentValue = intent.getExtras().getString("data");
                    }
                }
                if (!Global.INSTANCE.getCurrentPlace().isEmpty()) {
                    dispatchPendingIntent();
                }
            } else if ("like_intent".equals(action)) {
                AppLogger.instance.logInfo(tag, "like_intent received");
                pendingIntentType = "like_intent";
                if (intent.getExtras() != null) {
                    if (intent.getExtras().containsKey("sceneGuid")) {
                        pendingIntentValue = intent.getExtras().getString("sceneGuid");
                    } else {
                        pendingIntentValue = intent.getExtras().getString("data");
                    }
                }
                if (!Global.INSTANCE.getCurrentPlace().isEmpty()) {
                    dispatchPendingIntent();
                }
            } else if ("comment_intent".equals(action)) {
                AppLogger.instance.logInfo(tag, "comment_intent received");
                pendingIntentType = "comment_intent";
                if (intent.getExtras() != null) {
                    if (intent.getExtras().containsKey("sceneGuid")) {
                        pendingIntentValue = intent.getExtras().getString("sceneGuid");
                    } else {
                        pendingIntentValue = intent.getExtras().getString("data");
                    }
                }
                if (!Global.INSTANCE.getCurrentPlace().isEmpty()) {
                    dispatchPendingIntent();
                }
            }
            // With a delegate present, the superclass is called only from the catch block below.
            if (reactDelegate == null) {
                super.onNewIntent(intent);
            }
        } catch (Exception e) {
            Util.instance.logException(e);
            super.onNewIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes the work of onResume: delegate pause, the upload timer, the notification countdown,
     * sensors, location, the debug view, the socket, detection state and the detector. Everything
     * runs in one try, so an exception skips the remaining steps.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            // Decremented on every pause, while onResume decrements only while the count is
            // positive.
            pauseCount--;
                    AppLogger.instance.logDebug(tag, "onPause");
            Global.INSTANCE.setPaused(true);
            if (this.reactDelegate != null) {
                this.reactDelegate.onPause();
            }

            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }

            // Freezes the 20 s countdown so time spent in the background is not counted.
            pauseNotificationTimer();
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }

            LocationService.getInstance().onPause();

            if (debugView != null) {
                debugView.pause();
            }

            SocketIoClient.INSTANCE.disconnect();
            FrameDetectionTracker.INSTANCE.clearState();
            RealnoteObjectDetector.instance.release();
            HealthMonitor.INSTANCE.onPause();
        } catch (Exception e) {
            Util.instance.logException(e);
        }
    }

    /**
     * Forwarded to the delegate, which holds the PermissionListener given to requestPermissions.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        if(reactDelegate != null) {
            reactDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        AppLogger.instance.logVerbose(tag, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * The handler is installed before super.onResume, so it covers the main thread even when
     * startupComplete is false.
     */
    @Override
    public void onResume() {

        // Replaces the main thread's uncaught-exception handler on every resume. Uncaught errors
        // are logged and recorded, then handed to the default handler, since the main loop has
        // ended with them.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> {

            Util.instance.logException(e);
            FirebaseCrashlytics.getInstance().recordException(new Exception("Uncaught exception: " + e.getMessage()));
            Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
            if (next != null) {
                next.uncaughtException(t, e);
            }
        });
        super.onResume();
        try {
            Global.INSTANCE.setPaused(false);

            // Before onCreate has finished successfully, resume stops here and leaves timers,
            // sensors and location alone.
            if (!this.startupComplete) {
                return;
            }

            AppLogger.instance.logDebug(this.tag, "onResume");

            // Cancels any earlier upload timer so repeated resumes never stack several timers.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer.purge();
                this.timer = null;
            }

            // A fresh LocationService on every resume. It must exist before getInstance is called
            // further down.
            LocationService.setInstance(new LocationService());

            this.timer = new Timer();
            // java.util.Timer runs this on its own background thread, first after 9 s and then
            // every 6 s. Uploads start only with a connection and a non-empty user id.
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (Global.INSTANCE.checkConnectionState() && !Global.INSTANCE.getUserId().equals("") && !Global.INSTANCE.getUserId().isEmpty()  ) {
                            SceneManager.getInstance().uploadScenesAsync();
                        }
                    } catch (Exception e) {
                        Util.instance.logException(e);
                    }

                }
            }, 9000, 6000);

            loadPreferences(); // LoadPreferences on every resume
            resumeNotificationTimer();

            if (this.debugView != null) {
                this.debugView.resume();
            }

            if (SocketIoClient.INSTANCE != null) {
                SocketIoClient.INSTANCE.reconnect();
            }

            // sensorManager is set in onCreate before startupComplete can become true, so it
            // exists here. Sampling periods are in microseconds: gravity every 0.35 s,
            // accelerometer every 0.5 s.
            this.gravitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            this.accelerometerSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            this.sensorManager.registerListener(this,gravitySensor,350000);
            this.sensorManager.registerListener(this,accelerometerSensor,500000);

            if (this.reactDelegate != null) {
                this.reactDelegate.onResume();
            }

            // Checked here only once the user has a place. Otherwise handleInstanceIdTask checks
            // after the device token is saved. The invite report is guarded by Global's flag, but
            // the share-link steps run on every check.
            if (Global.INSTANCE.getHasPlace()) {
                AppLogger.instance.logInfo(this.tag, "Already logged in -> check for FirebaseLink");
                this.checkDynamicLink();
            }

            FrameDetectionTracker.INSTANCE.noOp();
            RealnoteObjectDetector.instance.resetDetector();

            LocationService.getInstance().onResume();

            HealthMonitor.INSTANCE.onResume();

            // Loads near scenes off the main thread, using the location from the service created
            // above.
            AsyncTask.execute(() -> Scenes.Companion.getInstance().loadNearScenes(LocationService.getInstance().getLocation()));

            if(pauseCount > 0){
                pauseCount--;
            }
        } catch (Exception e) {
            Util.instance.logException(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        AppLogger.instance.logVerbose(this.tag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    /**
     * Gravity readings drive the pending scene's rotation and switch the renderer by tilt.
     * Accelerometer readings decide portrait or landscape and send React an "orientation" event
     * only when that changes.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        try {
            if(sensor.getType() == Sensor.TYPE_GRAVITY){

                if (Scenes.Companion.getPendingScene() != null) {
                    // Example: upright portrait gravity (0, 9.81, 0) gives atan2 = 0 and a
                    // rotation of 0, while landscape (9.81, 0, 0) gives atan2 = π/2 and a rotation
                    // of -π/2.
                    double angle = Math.atan2(event.values[0], event.values[1]);
                    double angleInRadians = Math.PI/2.0-(double)angle;
                    setRotation((float)angleInRadians-(float)Math.PI/2f);
                }

                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                float value = (float)Math.sqrt(x*x + y*y + z*z);
                // inclination of the device in degrees
                double inclination = Math.toDegrees(Math.acos(z/value));
                // Angle between the device z axis and gravity: 0° lying face up, 90° upright, 180°
                // face down.
                Global.fillRatio = inclination;
                // Rendering is off below 45° or above 155°. Example: lying flat at 0° disables it,
                // and holding the device upright at 90° enables it.
                boolean v =inclination < 45 || inclination > 155;
                if (RealnoteGlRenderer.getInstance() != null){
                    RealnoteGlRenderer.getInstance().isDisabled = v;
                }
            }

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The axis with the larger reading decides. A dominant y above 1 means portrait. A
                // dominant y below -1 (upside down) or a dominant x beyond ±1 either way means not
                // portrait. Readings within ±1 leave the state unchanged. Example: (0.5, 9.8, 0)
                // is portrait and (9.8, 0.5, 0) is landscape.
                if (Math.abs(event.values[1]) > Math.abs(event.values[0])) {
                    if (event.values[1] > 1) {
                        if (!portrait) {
                            portrait = true;
                            WritableNativeMap orientationEvent = new WritableNativeMap();
                            orientationEvent.putBoolean("portrait", true);
                            if (RealnoteManager.Companion.getInstance() != null) {
                                RealnoteManager.Companion.getInstance().sendEvent("orientation", orientationEvent);
                            }
                        }
                    } else if (event.values[1] < -1) {
                        if (portrait) {
                            portrait = false;
                            WritableNativeMap orientationEvent = new WritableNativeMap();
                            orientationEvent.putBoolean("portrait", false);
                            if (RealnoteManager.Companion.getInstance() != null) {
                                RealnoteManager.Companion.getInstance().sendEvent("orientation", orientationEvent);
                            }
                        }
                    }
                } else {
                    if (event.values[0] > 1) {
                        if (portrait) {
                            portrait = false;
                            WritableNativeMap orientationEvent = new WritableNativeMap();
                            orientationEvent.putBoolean("portrait", false);
                            if (RealnoteManager.Companion.getInstance() != null) {
                                RealnoteManager.Companion.getInstance().sendEvent("orientation", orientationEvent);
                            }
                        }
                    } else if (event.values[0] < -1) {
                        if (portrait) {
                            portrait = false;
                            WritableNativeMap orientationEvent = new WritableNativeMap();
                            orientationEvent.putBoolean("portrait", false);
                            if (RealnoteManager.Companion.getInstance() != null) {
                                RealnoteManager.Companion.getInstance().sendEvent("orientation", orientationEvent);
                            }
                        }
                    }
                }
            }



        } catch (Exception e) {
            Util.instance.logException(e);
        }
    }

    /**
     * Starts true, so a first portrait reading sends no event.
     */
    private boolean portrait = true;

    /**
     * Logged at error level, so it shows up in the error-only logcat capture started by
     * startLogcat.
     */
    @Override
    protected void onStop() {
        AppLogger.instance.logError(this.tag, "App stopped");
        super.onStop();
    }

    /**
     * Registered only on the debug view. It passes the event to the activity's onTouchEvent and
     * always consumes it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
            onTouchEvent(event);
            return true;
    }

    /**
     * Hides the system bars again whenever focus changes, for example after a dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideSystemUiAsync();

    }

    /**
     * The flag takes effect at once on the calling thread, while the debug view's visibility
     * change is posted to the UI thread.
     */
    public void setTouchBlockedOnUi(boolean blocked) {
        try{
            this.touchBlocked = blocked;
            runOnUiThread(() -> MainActivity.this.setDebugVisible(blocked));
        } catch (Exception e){
            Util.instance.logException(e);
        }
    }

    /**
     * The same Global flag that onAccuracyChanged turns on at high or medium magnetic accuracy.
     */
    public void enableDetection() {
        Global.INSTANCE.setEnabledFlag(true);
    }

    public void pauseDetection() {
        Global.INSTANCE.setEnabledFlag(false);
    }

    public void onOnboardingAccepted() {
        WelcomeScenes.INSTANCE.sendVisibilityEvent();
    }

    public void showSystemUiOnUi() {
        runOnUiThread(() -> MainActivity.this.showSystemUi());
    }

    public void showAlertOnUi(String title, String message) {
        runOnUiThread(() -> MainActivity.this.showAlert(title, message));
    }

    /**
     * getRealSize includes the areas of the system bars. initVideoRecorder uses it as the video
     * size.
     */
    public int getScreenHeight() {
        Display display = ((WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size.y;
    }

    public int getScreenWidth() {
        Display display = ((WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size.x;
    }

    boolean touchOnReact = false;

    /**
     * Reads the intent the activity was started with. The result goes to onDynamicLinkTask and
     * then to a worker thread.
     */
    public void checkDynamicLink() {
        try {
            FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnCompleteListener(task -> MainActivity.this.onDynamicLinkTask(task));
        } catch (Exception e) {
            Util.instance.logException(e);
        }
    }

    /**
     * Arms a 20 s countdown and marks the state as running (-1). When it fires, share
     * notifications are enabled, the timer reference is cleared and shareReady becomes true.
     * Example: started at elapsed 5 000 ms with no pause, it fires at about 25 000 ms.
     */
    public void startNotificationTimer() {
        try {
            if (!shareReady) {
                AppLogger.instance.logInfo(tag, "NotificationTimer was created and started");
                notificationTimer = new Timer();
                notificationTimerStart = SystemClock.elapsedRealtime();
                notificationTimerRemaining = -1L;
                notificationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            AppLogger.instance.logInfo(tag, "NotificationTimer has reached 10 seconds -> shareNotification can now be received");
                            FirebaseMessagingService.Companion.enableShareNotifications();
                            notificationTimer = null;
                            shareReady = true;
                        } catch (Exception e) {
                            Util.instance.logException(e);
                        }
                    }
                }, 20000L);
            }
        } catch (Exception e) {
            Util.instance.logException(e);
        }
    }

    /**
     * Can be called from any thread; the work is posted to the UI thread.
     */
    public void hideSystemUiAsync() {
        runOnUiThread(() -> MainActivity.this.hideSystemUi());
    }

    /**
     * With onlyIfAllowed true, the toast appears only while Global.isToastAllowed is true; with
     * false, it always appears. isPositionTop affects only the custom toast. Both kinds are posted
     * to the UI thread.
     */
    public void showToast(final String message, final boolean longDuration, boolean onlyIfAllowed, boolean customToast, boolean isPositionTop) {

        AppLogger.instance.logInfo(tag,"Show toast: " + message);
        Runnable show;
        if (customToast) {
            show = () -> showCustomToast(message, isPositionTop, longDuration);
        } else {
            show = () -> {
                if (MainActivity.getInstance() != null) {
                    Toast.makeText(MainActivity.getInstance(), message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                }
            };
        }

     if(onlyIfAllowed && Global.INSTANCE.isToastAllowed()){
          runOnUiThread(show);
       }
       else if(!onlyIfAllowed){
          runOnUiThread(show);
       }
    }

    /**
     * Replaces whatever fragment is in content_frame with a new scene view fragment on each call.
     * commit is asynchronous, so the fragment appears after the current message completes.
     */
    public void showSceneViewFragment() {
        AppLogger.instance.logVerbose(tag, "starting sceneviewFragment!");

        FragmentManager fragmentManager = getSupportFragmentManager();

        RealnoteSceneViewFragment nextFrag = new RealnoteSceneViewFragment();

        FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.content_frame, nextFrag);


        mFragmentTransaction.setReorderingAllowed(true);

        mFragmentTransaction.commit();

        View targetView =  findViewById(R.id.startupFragment);
        // A zero-length alpha animation ends on a later animation frame. Its end listener then
        // sets the startup fragment's view to GONE.
        targetView.animate().alpha(1f).setDuration(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                targetView.setVisibility(View.GONE);
            }
        });

    }
}
