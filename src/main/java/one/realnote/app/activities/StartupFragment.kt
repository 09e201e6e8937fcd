/*
 * Plays the startup intro animation and sets up install tracking when the fragment is created.
 * onCreate configures the Kochava Tracker against the MainActivity instance and passes its device
 * id on, and onCreateView inflates the startup layout. startAnimation can only work after that,
 * because it finds the Lottie view in the fragment's root view and does nothing when either is
 * missing. A listener on the animation logs its start and end and records the end in a private
 * flag.
 */
package one.realnote.app.activities

import android.animation.Animator
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.RenderMode
import com.kochava.base.Tracker

import e.b.a.a

import one.realnote.app.AppLogger
import one.realnote.app.MainActivity
import one.realnote.app.R

class StartupFragment : Fragment() {


    /**
     * Call this after onCreateView. Speed 1.8 plays each pass in about 56% of the authored time,
     * and scale 0.5 draws the animation at half size.
     */
    public fun startAnimation() {
        val root = view
        var iv: LottieAnimationView? = null
        if(root != null)
            iv = root.findViewById( R.id.lottieAnimationView )
        iv?.run {
            imageAssetsFolder = "images"
            setAnimation("realnote_intro1.json")
            loop(true)
            speed =1.8f
            scale=0.5f
            addAnimatorListener(object : Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    animationEnded = true
                    AppLogger.instance.logInfo("StartupFragment", "Animation end")
                    onIntroFinished()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                @SuppressLint("StaticFieldLeak")
                override fun onAnimationStart(animation: Animator) {
                    AppLogger.instance.logInfo("StartupFragment", "start")
                }
            })
            // Forces Lottie to draw on the CPU rather than choosing a hardware layer itself.
            setRenderMode(RenderMode.SOFTWARE)

            playAnimation()
        }
    }

    private var animationEnded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tracker_config = Tracker.Configuration(MainActivity.getInstance())
            .setAppGuid("YOUR_KOCHAVA_APP_GUID")
            .setIntelligentConsentManagement(true)
        Tracker.configure(tracker_config);
        // Hand the Kochava device id on as "user_id"
        a.a().b("user_id", Tracker.getDeviceId());
        a.a().c(MainActivity.getInstance());
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_startup, container, false)
    }

    override fun onResume() {
        super.onResume()
        AppLogger.instance.logInfo("StartupFragment", "onResume called")
    }

    private fun onIntroFinished() {
    }

}
