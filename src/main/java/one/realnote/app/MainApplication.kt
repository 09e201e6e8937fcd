/*
 * Application class that hosts React Native. Its host lists the native packages whose modules and
 * view managers JavaScript can use, turns off developer support, and names `index` as the JS entry
 * module. At process start `onCreate` initialises `SoLoader` so native libraries can be loaded. If
 * that fails, the user sees an out-of-space toast and the exception is logged instead of crashing.
 */
package one.realnote.app

import android.app.Application
import android.widget.Toast
import com.dylanvann.fastimage.FastImageViewPackage
import com.existfragger.rnimagesize.RNImageSizePackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.horcrux.svg.SvgPackage
import com.mapbox.rctmgl.RCTMGLPackage
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage
import java.io.IOException
import org.reactnative.camera.RNCameraPackage

class MainApplication : Application(), ReactApplication {
    private val logTag = "MainApplication"

    /**
     * Built when the application object is constructed and returned unchanged by
     * `getReactNativeHost`.
     */
    private val mReactNativeHost: ReactNativeHost = object :
        ReactNativeHost(this) {
        // Returning false turns off React Native developer support, so the dev menu and packager
        // loading are unavailable.
        public override fun getUseDeveloperSupport(): Boolean {
            return false
        }

        // Each package registers its native modules and view managers with the bridge.
        // `RealnotePackage` exposes this app's own native interface to JavaScript.
        override fun getPackages(): List<ReactPackage> {
            return listOf(*arrayOf<ReactPackage>(
                MainReactPackage(),
                RNImageSizePackage(),
                io.codebakery.imagerotate.ImageRotatePackage(),
                com.brentvatne.react.ReactVideoPackage(),
                com.oblador.keychain.KeychainPackage(),
                com.github.yamill.orientation.OrientationPackage(),
                RNGestureHandlerPackage(),
                com.AlexanderZaytsev.RNI18n.RNI18nPackage(),
                com.rnfs.RNFSPackage(),
                RNCameraPackage(),
                com.learnium.RNDeviceInfo.RNDeviceInfo(),
                SvgPackage(),
                one.realnote.app.ReactNativeInterface.RealnotePackage(),
                FastImageViewPackage(),
                iyegoroff.RNColorMatrixImageFilters.ColorMatrixImageFiltersPackage(),
                io.github.traviskn.rnuuidgenerator.RNUUIDGeneratorPackage(),
                com.reactnativecommunity.asyncstorage.AsyncStoragePackage(),
                com.airbnb.android.react.lottie.LottiePackage(),
                RCTMGLPackage(),
                com.reactnativecommunity.checkbox.ReactCheckBoxPackage(),
                com.BV.LinearGradient.LinearGradientPackage(),
                com.th3rdwave.safeareacontext.SafeAreaContextPackage()
            )
            )
        }

        // Name of the JavaScript entry module that React Native loads.
        override fun getJSMainModuleName(): String {
            return "index"
        }
    }


    override fun getReactNativeHost(): ReactNativeHost {
        return mReactNativeHost
    }

    override fun onCreate() {
        super.onCreate()
        // Warns if an activity instance is already present when the application is created.
        if (MainActivity.getInstance() != null) {
            AppLogger.instance.logWarning(logTag, "MainActivity allready exist !!!!!!!!!!!!!!! (0)")
        }
        // `SoLoader` must be initialised before React Native loads native libraries. The
        // `IOException` handler tells the user about missing storage space.
        try {
            SoLoader.init(this, false)
        } catch (e: IOException) {
            Toast.makeText(this, getString(R.string.not_enough_space), Toast.LENGTH_LONG).show()
            Util.instance.logException(e)
        }
    }
}
