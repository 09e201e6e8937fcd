/*
 * Hosts a React Native root view inside an activity's FrameLayout and forwards the activity's
 * lifecycle, key, result and permission events to the ReactInstanceManager of the application's
 * ReactNativeHost. onCreate mounts the root view through loadApp, passing baseScreen as an initial
 * prop, and onDestroy unmounts it before destroying the host. Permission results are deferred:
 * onRequestPermissionsResult stores a callback, and the next onResume runs it to hand the result
 * to the listener saved by requestPermissions.
 */
package one.realnote.app

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.facebook.infer.annotation.Assertions
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.Callback
import com.facebook.react.devsupport.DoubleTapReloadRecognizer
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.modules.core.PermissionListener
import java.lang.reflect.Field
import one.realnote.app.ReactNativeInterface.RealnoteManager

class RealnoteReactActivityDelegate {

    private val activity: Activity?
    private val tag = "RealnoteReactActivityDelegate"
    /**
     * This is non-null only while an app is mounted: loadApp refuses to run while it is set, and
     * onDestroy clears it.
     */
    private var reactRootView: ReactRootView? = null
    private var doubleTapReloadRecognizer: DoubleTapReloadRecognizer? = null
    /**
     * requestPermissions sets this, and it is cleared once it reports a result as handled.
     */
    private var permissionListener: PermissionListener? = null
    /**
     * onRequestPermissionsResult creates this pending hand-off, and onResume runs and clears it.
     */
    private var permissionCallback: Callback? = null
    private var initialProps: Bundle? = null
    private val fragmentActivity: FragmentActivity? = null
    /**
     * When this is null, onCreate mounts no root view.
     */
    private val appKey: String?
    private val context: Context
        get() = activity ?: Assertions.assertNotNull(fragmentActivity)
    private val plainActivity: Activity
        get() = context as Activity

    constructor(activity: Activity?, appKey: String?) {
        this.activity = activity
        this.appKey = appKey
    }

    /**
     * Creates the root view.
     */
    protected fun createRootView(): ReactRootView {
        return ReactRootView(context)
    }

    /**
     * Get the [ReactNativeHost] used by this app. By default, assumes [Activity]'s
     * application implements [ReactApplication] and gets ReactNativeHost form it.
     */
    val reactNativeHost: ReactNativeHost
        get() = (plainActivity.application as ReactApplication).reactNativeHost

    /**
     * The parent must be a FrameLayout, or the cast throws ClassCastException after the React
     * application has already been started.
     */
    protected fun loadApp(appKey: String, parentContainerView : View, baseScreen: String ) {
        if (reactRootView != null) {
            throw IllegalStateException("Cannot loadApp while app is already running.")
        }
        initialProps = Bundle()
        initialProps?.putString("baseScreen", baseScreen)
        reactRootView = createRootView()
        reactRootView?.startReactApplication(reactNativeHost.reactInstanceManager, appKey, initialProps)
        reactRootView?.setBackgroundColor(Color.TRANSPARENT)
        (parentContainerView as FrameLayout).addView(reactRootView)
    }

    /**
     * The result is forwarded only when a React instance already exists, so a result alone never
     * creates one.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (reactNativeHost.hasInstance()) {
            reactNativeHost.reactInstanceManager.onActivityResult(plainActivity, requestCode, resultCode, data)
        }
    }


    fun onBackPressed(): Boolean {
        if (reactNativeHost.hasInstance()) {
            // We pass back button presses to JS handler
            reactNativeHost.reactInstanceManager.onBackPressed()
            // Returning true tells the caller the press was consumed, so the caller should skip
            // its default back handling.
            return true
        }
        return false
    }

    fun onCreate(savedInstanceState: Bundle?, parentContainerView : View, baseScreen: String) {
        if (appKey != null) {
            loadApp(appKey, parentContainerView, baseScreen)
        }
        // The recognizer is created after loadApp, and onKeyUp asserts it is non-null, so key-up
        // events in developer mode before onCreate fail that assertion.
        doubleTapReloadRecognizer = DoubleTapReloadRecognizer()
    }

    fun onDestroy() {
        if (reactRootView != null) {
            reactRootView?.unmountReactApplication()
            reactRootView = null
        }
        if (reactNativeHost.hasInstance()) {
            reactNativeHost.reactInstanceManager.onHostDestroy(plainActivity)
        }
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (reactNativeHost.hasInstance() && reactNativeHost.useDeveloperSupport) {
            if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                // Track the fast-forward key while developer support is enabled
                event.startTracking()
                return true
            }
        }
        return false
    }


    fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (reactNativeHost.hasInstance() && reactNativeHost.useDeveloperSupport) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                reactNativeHost.reactInstanceManager.showDevOptionsDialog()
                return true
            } else if (Assertions.assertNotNull(doubleTapReloadRecognizer).didDoubleTapR(keyCode, plainActivity.currentFocus)) {
                reactNativeHost.reactInstanceManager.devSupportManager.handleReloadJS()
                return true
            }
        }
        return false
    }


    /**
     * The outer catch covers failures in reaching the instance manager. If the reflected field
     * does not exist, getDeclaredField throws NoSuchFieldException, the inner catch logs it, and
     * the host is not paused.
     */
    fun onPause() {
        try {
            if (reactNativeHost.hasInstance()) {

                try {
                    // Read mCurrentActivity reflectively to tell whether the host was already destroyed
                    val instanceManager = reactNativeHost.reactInstanceManager
                    val currentActivityField : Field = instanceManager.javaClass.getDeclaredField("mCurrentActivity")
                    currentActivityField.isAccessible = true
                    val mCurrentActivity : Activity? = currentActivityField.get(instanceManager) as Activity?
                    if(mCurrentActivity != null) {
                        reactNativeHost.reactInstanceManager.onHostPause(plainActivity)
                    }
                    else {
                        Util.instance.logMessage("Tried to pause ReactActivityDelegate after onDestroy was called")
                    }
                }
                catch (re: Exception) {
                    Util.instance.logException(re)
                }
            }
        } catch(e: Exception) {
            Util.instance.logException(e)
        }

    }

    /**
     * The callback captures this call's requestCode, permissions and grantResults. It is built
     * before the empty check, so even an empty result is replayed to the listener on the next
     * onResume.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions : Array<String>?, grantResults: IntArray) {
        permissionCallback = object: Callback {
            override fun invoke(vararg args: Any?) {
                val tmpListener = permissionListener;
                if (tmpListener != null) {
                    if (tmpListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
                        AppLogger.instance.logVerbose("requestPermission", "entered Callback")
                        // The listener is dropped only when it reports the result as handled.
                        // Otherwise it stays set for a later result.
                        permissionListener = null;
                    }
                }
            }
        }
        if(permissions == null || permissions?.size == 0) {
            AppLogger.instance.logInfo(tag, "Permissions was empty")
            return;
        }
        // Only the first permission and the first grant result choose the event. For example,
        // permissions [CAMERA, READ_CONTACTS] with grants [GRANTED, DENIED] send cameraPermission
        // "true" and nothing for contacts. Permissions not listed here send no event.
        when(permissions!!.get(0)) {
            android.Manifest.permission.READ_CONTACTS -> {
                if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    RealnoteManager.instance()?.sendEvent("contactPermission", "true");
                } else {
                    RealnoteManager.instance()?.sendEvent("contactPermission", "false");
                }
            }
            android.Manifest.permission.CAMERA -> {
                if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    RealnoteManager.instance()?.sendEvent("cameraPermission", "true");
                } else {
                    RealnoteManager.instance()?.sendEvent("cameraPermission", "false");
                }
            }
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    RealnoteManager.instance()?.sendEvent("filePermission", "true");
                } else {
                    RealnoteManager.instance()?.sendEvent("filePermission", "false");
                }
            }
            android.Manifest.permission.ACCESS_FINE_LOCATION -> {
                if (grantResults.size != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    RealnoteManager.instance()?.sendEvent("gpsPermission", "true");
                } else {
                    RealnoteManager.instance()?.sendEvent("gpsPermission", "false");
                }
            }

        }

    }


    fun onResume() {
        try {
            if (reactNativeHost.hasInstance()) {
                // The cast requires the hosting activity to implement
                // DefaultHardwareBackBtnHandler. If it does not, the ClassCastException is caught
                // and logged below, and the pending permission callback is skipped for this
                // resume.
                reactNativeHost.reactInstanceManager.onHostResume(plainActivity, plainActivity as DefaultHardwareBackBtnHandler)
            }
            val tmpCallback = permissionCallback
            if (tmpCallback != null) {
                tmpCallback.invoke()
                // The callback is cleared after it is invoked so that it runs only once. If invoke
                // throws, the callback stays set and runs again on the next resume.
                permissionCallback = null;
            }
        } catch(e: Exception) {
            Util.instance.logException(e)
        }

    }

    /**
     * The listener is stored before the system is asked, so the result can reach it on the next
     * onResume. A null permissions array throws NullPointerException at the !! operator.
     */
    @TargetApi(23)
    fun requestPermissions(permissions: Array<String>?, requestCode: Int, listener: PermissionListener?) {
        permissionListener = listener;
        plainActivity.requestPermissions(permissions!!, requestCode)
    }
}
