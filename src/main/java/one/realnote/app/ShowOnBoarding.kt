/*
 * Decides when to ask the React Native side to show the onboarding tooltips or the welcome
 * tutorial, each at most once per process. The showing flag guards show, so only one coroutine
 * runs at a time. The tooltip event carries the stored preference saying whether tooltips were
 * shown before.
 */
package one.realnote.app

import com.facebook.react.bridge.WritableNativeMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import one.realnote.app.ReactNativeInterface.RealnoteManager

object ShowOnBoarding {
    private var showing = false
    private var tooltipsShown = false
    private var tutorialSeen: Boolean = false

    var isOnboardingEnabled: Boolean = false

    fun show() {
        if (!showing &&
            ((isOnboardingEnabled && !tooltipsShown) || !tutorialSeen)) {
            showing = true
            GlobalScope.launch {
                if (isOnboardingEnabled && !tooltipsShown) {
                    tooltipsShown = true
                    val alreadyShown = Global.getPreferenceBoolean("one.realnote.app.tooltipsAlreadyShown")
                    val map = WritableNativeMap()
                    map.putBoolean("onboardingShown", alreadyShown)
                    // With no RealnoteManager instance the event is not sent, but tooltipsShown
                    // stays true.
                    if (RealnoteManager.instance != null) {
                        RealnoteManager.instance!!.sendEvent("showOnboarding", map)
                    }
                }
                // tutorialSeen is set only here. If the app is not ready or no login is stored, a
                // later show call tries again.
                if (Global.isReady() && !tutorialSeen && Global.isLoggedInStored) {
                    tutorialSeen = true
                    WelcomeScenes.sendVisibilityEvent()
                }
                showing = false
            }
        }
    }
}
