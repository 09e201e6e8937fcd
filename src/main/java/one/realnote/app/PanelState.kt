/*
 * Holds a panel's flags and label as plain fields with one getter and one setter each, and no
 * validation. A new instance starts active, not locked, not ready, not pinned and with an empty
 * label. Callers change any field at any time and in any order.
 */
package one.realnote.app

public class PanelState {
    private var active: Boolean =true;
    private var locked:  Boolean =false;
    private var label:       String="";
    private var ready:    Boolean=false;
    private var pinned:      Boolean =false ;

    public fun isReady(): Boolean {
        return ready;
    }

    public fun getLabel(): String {
        return label;
    }

    public fun isPinned(): Boolean {
        return pinned;
    }

    public fun isLocked(): Boolean {
        return locked;
    }

    public fun isActive(): Boolean {
        return active;
    }

    fun setReady(ready: Boolean) {
        this.ready = ready;
    }

    fun setLabel(label: String) {
        this.label = label;
    }

    fun setPinned(pinned: Boolean) {
        this.pinned = pinned;
    }

    fun setLocked(locked: Boolean) {
        this.locked = locked;
    }

    fun setActive(active: Boolean) {
        this.active = active;
    }

}
