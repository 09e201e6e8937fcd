package one.realnote.app.reader

import one.realnote.app.Util

/**
 * Gives ContentTemplates its file reader: the whole file as UTF-8 text, or null when it cannot be
 * read.
 */
object ReaderProvider {
    @JvmField val instance = this

    fun reader() = this

    fun readFile(path: String): String? = Util.readFileText(path)
}
