package one.realnote.app

/**
 * The app's storage directories. localCache is the local scenes cache; basePath() ends in "/".
 */
object StoragePaths {
    val localCache = this

    fun basePath(): String = Scene.getCacheDirectory()
}
