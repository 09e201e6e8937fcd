package one.realnote.app.ReactNativeInterface

import one.realnote.app.http.HttpManager

/**
 * Sends params to note/updateSharedNoteAttach and returns the fetchString result unchanged.
 */
suspend fun updateSharedNoteAttach(params: HashMap<String, Any?>) =
    HttpManager.getInstance().fetchString("note/updateSharedNoteAttach", params)
