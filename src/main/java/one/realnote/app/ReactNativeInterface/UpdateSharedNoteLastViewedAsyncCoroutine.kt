package one.realnote.app.ReactNativeInterface

import one.realnote.app.http.HttpManager

/**
 * Sends params to note/updateSharedNoteLastViewed and returns the fetchString result unchanged.
 */
suspend fun updateSharedNoteLastViewedAsync(params: HashMap<String, Any?>) =
    HttpManager.getInstance().fetchString("note/updateSharedNoteLastViewed", params)
