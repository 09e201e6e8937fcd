package one.realnote.app.ReactNativeInterface

import one.realnote.app.http.HttpManager

/**
 * Same request as updateSharedNoteLastViewedAsync, posting params to
 * note/updateSharedNoteLastViewed.
 */
suspend fun updateSharedNoteLastViewed(params: HashMap<String, Any?>) =
    HttpManager.getInstance().fetchString("note/updateSharedNoteLastViewed", params)
