package one.realnote.app

/**
 * Follows a first note placement: once enabled, it is active from the preview start until the
 * note is placed or the preview is aborted, and logs each step as an analytics event.
 */
class ModelPlacementTracker {
    private var enabled = false
    private var active = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun isActive(): Boolean = active

    fun onPreviewStarted() {
        if (enabled) {
            active = true
            MainActivity.getInstance()?.logEvent("Placement_started")
        }
    }

    fun onNotePlaced() {
        if (active) {
            active = false
            enabled = false
            MainActivity.getInstance()?.logEvent("Placement_done")
        }
    }

    fun stop() {
        active = false
        MainActivity.getInstance()?.logEvent("Placement_aborted")
    }

    companion object {
        @JvmField
        val instance = ModelPlacementTracker()
    }
}
