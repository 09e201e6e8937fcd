/*
 * Registers the app's two native modules, a manager and a logger, with React Native. The package
 * supplies no native views, so its list of view managers is always empty.
 */
package one.realnote.app.ReactNativeInterface

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import java.util.ArrayList
import java.util.Collections

class RealnotePackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        var modules = ArrayList<NativeModule>()

        modules.add(RealnoteManager(reactContext))
        modules.add(RealnoteLogger(reactContext))
        return modules;
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<*, *>> {

        // Collections.emptyList returns an immutable list, so adding to it throws even though the
        // declared type is MutableList.
        return Collections.emptyList<ViewManager<*, *>>()
    }
}
