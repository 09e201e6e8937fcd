package one.realnote.app.ar

import android.view.MotionEvent
import com.google.ar.sceneform.HitTestResult
import com.google.ar.sceneform.Node
import one.realnote.app.Util

class TapNode : Node(), Node.OnTapListener {

    fun handleTap() {
        throw NullPointerException();
    }


    override fun onTap(hitTestResult: HitTestResult?, motionEvent: MotionEvent?) {
        if (motionEvent == null) {
            // Invoked when a tap on this node is reported.
            // To eliminate taps on the child nodes, we check, whether the node which received
            // the event is a direct child. Only then we signal a tap on the node.
            return;
        }
        // Continues only when the hit node's parent is this node. A tap reported for this node
        // itself, or a null hit result, is dropped.
        if (this!=hitTestResult?.node?.parent) {
            return;
        }
        // Any Throwable from handleTap is reported here instead of being thrown back to the tap
        // dispatcher.
        try {
            handleTap();
        } catch (t: Throwable) {
            Util.instance.reportError("ModelNode.onTap", t);
        }
    }
}
