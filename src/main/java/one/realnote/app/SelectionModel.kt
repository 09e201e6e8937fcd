package one.realnote.app

/** The scene that is current (set through Global when a note comes into focus). */
object SelectionModel {
    fun currentScene(): Scene? = Global.eventListener
}
