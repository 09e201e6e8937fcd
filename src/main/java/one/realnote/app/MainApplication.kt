package one.realnote.app

import android.app.Application
import android.widget.Toast
import com.dylanvann.fastimage.FastImageViewPackage
import com.existfragger.rnimagesize.a
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.a0.b_2
import com.facebook.soloader.SoLoader
import com.horcrux.svg.SvgPackage
import com.mapbox.rctmgl.RCTMGLPackage
import com.swmansion.gesturehandler.react.e_2
import java.io.IOException
import kotlin.z.k
import org.reactnative.camera.c_2

/**
 * Application entry point. It holds the one React Native host that the React activity gets through
 * ReactApplication.
 */
class MainApplication : Application(), ReactApplication {
    private val logTag = "MainApplication"

    /**
     * Made once per process. Developer support is off, so no development server is used.
     */
    private val mReactNativeHost: ReactNativeHost = object :
        ReactNativeHost(this) {
        public override fun getUseDeveloperSupport(): Boolean {
            return false
        }

        // Every native package the JS code calls must be listed here. If one is left out, its
        // native modules are not available to JS.
        override fun getPackages(): List<ReactPackage> {
            return k.j(*arrayOf<ReactPackage>(
                b_2(),
                a(),
                io.codebakery.imagerotate.a(),
                com.brentvatne.react.a(),
                com.oblador.keychain.b_2(),
                com.github.yamill.orientation.a(),
                e_2(),
                com.AlexanderZaytsev.RNI18n.a(),
                com.rnfs.e_2(),
                c_2(),
                com.learnium.RNDeviceInfo.b_2(),
                SvgPackage(),
                one.realnote.app.ReactNativeInterface.RealnotePackage(),
                FastImageViewPackage(),
                iyegoroff.RNColorMatrixImageFilters.b_2(),
                io.github.traviskn.rnuuidgenerator.a(),
                com.reactnativecommunity.asyncstorage.c_2(),
                com.airbnb.android.react.lottie.b_2(),
                RCTMGLPackage(),
                com.reactnativecommunity.checkbox.c_2(),
                com.BV.LinearGradient.a(),
                com.th3rdwave.safeareacontext.c_2()
            )
            )
        }

        override fun getJSMainModuleName(): String {
            return "index"
        }
    }


    override fun getReactNativeHost(): ReactNativeHost {
        return mReactNativeHost
    }

    override fun onCreate() {
        super.onCreate()
        // This only logs. An activity already existing at application start is unexpected but not
        // fatal.
        if (MainActivity.getInstance() != null) {
            AppLogger.instance.logWarning(logTag, "MainActivity allready exist !!!!!!!!!!!!!!! (0)")
        }
        // SoLoader must be set up before React Native loads its native libraries. On IOException
        // the user is told space is short, the exception is logged and startup goes on.
        try {
            SoLoader.init(this, false)
        } catch (e: IOException) {
            Toast.makeText(this, getString(R.string.not_enough_space), Toast.LENGTH_LONG).show()
            Util.instance.logException(e)
        }
    }
}
