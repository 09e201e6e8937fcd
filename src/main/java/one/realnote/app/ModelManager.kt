/*
 * Keeps one state entry per model name and makes sure that model's files are in the local model
 * folder, downloading and unpacking a zip archive when they are not. ensureDownloaded and
 * markAsNeededInNearFuture register entries in the shared map and start download on a background
 * task. download holds the entry's lock for the whole download and unpack. A second caller that
 * finds the lock held waits for it to be released instead of starting another download. After a
 * fresh unpack, a background task refreshes the preview image and tells the React Native side when
 * the server reports the model as new.
 */
package one.realnote.app

import com.facebook.react.bridge.WritableNativeMap
import one.realnote.app.ar.ArModelNode
import one.realnote.app.http.HttpManager
import one.realnote.app.ReactNativeInterface.RealnoteManager
import java.io.File
import java.util.HashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object ModelManager {

    private const val TAG = "ModelManager"

    /**
     * Keyed by the name with its extension cut off, so "chair.glb" and "chair.obj" share the entry
     * "chair".
     */
    private val models: ConcurrentHashMap<String, ModelInfo> = ConcurrentHashMap()

    /**
     * Per-model state: whether the files were seen in the model folder, whether a download attempt
     * has finished, and the lock that marks a download in progress.
     */
    class ModelInfo {
        //only if each downloadAssets on the same model is processed
        //sequentially a user call to ensureDownloaded can wait until a likely
        //automatic call to markAsNeededInNearFuture is finished.
        private val lock = ReentrantLock()

        // Set by the constructor's folder scan and later by the outcome of download.
        private var onSdCard = false
        // Set after any finished download attempt, even a failed one. ensureDownloaded returns at
        // once only when this and onSdCard are both true.
        private var downloaded = false

        // The folder scan runs under the lock, so a caller that checks isLocked during the scan
        // treats the model as busy.
        constructor(modelName: String) {
            this.modelName = modelName
            AppLogger.logInfo(TAG,
                "Check for model already sd card  $modelName ${lock.isLocked}")
            lock.withLock {
                var found = false
                try {
                    val folder = File(ArModelNode.basePath + modelName)
                    if (folder.isDirectory) {
                        val files = folder.list()
                        // list() returns null when the folder cannot be read, which counts as not
                        // found. The names are matched by prefix: "model.obj" and "model.glb"
                        // match, "model.mtl" does not.
                        if (files != null) for (file in files) {
                            if (file.startsWith("model.obj") || file.startsWith("model" +
                                    ".glb")) {
                                onSdCard = true
                                found = true
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                    Util.logException(e)
                }
                if (!found) {
                    AppLogger.logInfo(TAG, "Model NOT found on sd card: $modelName")
                }
            }
        }

        fun isDownloaded(): Boolean {
            return downloaded
        }

        fun isOnSdCard(): Boolean {
            return onSdCard
        }

        // Reports whether any thread holds the lock. Callers use it as the sign that a download is
        // running.
        fun isLocked(): Boolean {
            return lock.isLocked
        }

        // Blocks until the lock is free. ReentrantLock throws IllegalMonitorStateException if
        // unlockModel is called from a thread that does not hold it.
        fun lockModel() {
            AppLogger.logInfo(TAG, "lock $modelName")
            lock.lock()
        }

        fun setOnSdCard(value: Boolean) {
            onSdCard = value
        }

        fun setDownloaded(value: Boolean) {
            downloaded = value
        }

        fun unlockModel() {
            AppLogger.logInfo(TAG, "unlock $modelName")
            lock.unlock()
        }

        // Acquiring and releasing the lock at once makes the caller wait until the current holder
        // releases it. If the calling thread holds the lock itself, the reentrant lock lets it
        // through immediately.
        fun waitForUnlock() {
            try {
                if (lock.isLocked) {
                    AppLogger.logInfo(TAG, "wait for unlock $modelName")

                    lock.withLock {
                        //just let it complete the waiting
                    }
                    AppLogger.logInfo(TAG, "wait for unlock completed $modelName")
                }
            } catch (e: Exception) {
                Util.logException(e)
            }
        }

        fun setNotFoundRemote(value: Boolean) {
        }

        fun setUnpackFailed(value: Boolean) {
        }

        private val modelName: String

        companion object {
            private const val TAG = "ModelInfo"
        }
    }

    /**
     * For example, the model "chair" gets the archive basePath + "chair.zip", next to its folder
     * basePath + "chair".
     */
    private fun getZipPath(modelName: String): String {
        return ArModelNode.basePath + modelName + ".zip"
    }

    /**
     * Returns true only when Compressor.unzip succeeds. The caller treats false as an unpack
     * failure.
     */
    private fun unpackModel(modelName: String): Boolean {

        val zipPath = getZipPath(modelName)
        val unpackPath = ArModelNode.basePath + modelName


        AppLogger.logInfo(TAG,
            "Model " + modelName + " download successful -> start unpacking and copying " +
                    "to correct folders")
        val folder = File(unpackPath)
        // Files of an older version are removed before unzipping into the same folder. Only direct
        // children are passed to delete.
        if (folder.exists()) {
            if (folder.isDirectory) {
                val children = folder.list()
                for (i in children.indices) {
                    File(folder, children[i]).delete()
                }
            }
        } else {
            folder.mkdirs()
        }

        return if (Compressor.unzip(zipPath, unpackPath)) {
            true
        } else {
            AppLogger.logWarning(TAG,
                "Unzipping was not successful for model with model name $modelName")
            // The broken archive is not kept, or the next download would take it as up to date.
            File(zipPath).delete()
            false
        }
    }

    /**
     * Deletes each entry directly under the model base folder. The log records whether each delete
     * succeeded.
     */
    fun clearCache() {
        //clear the whole sd card cache
        val file = File(ArModelNode.basePath)
        if (!file.exists()) {
            val msg = String.format("cacheDir not found: '%s' ", ArModelNode.basePath)
            AppLogger.logWarning(TAG, msg)
            return
        }
        val children = file.listFiles()
        if (children != null) {
            for (child in children) {
                // The Android .nomedia marker is kept so media scanners keep ignoring the folder.
                if (child.name != ".nomedia") {
                    val deleted = child.delete()
                    AppLogger.logInfo(TAG,
                        "File deletion was: $deleted")
                }
            }
        }
    }

    //caution! this method blocks on the model lock and should not be
    //called from the main ui thread
    @Suppress("UNREACHABLE_CODE")
    suspend fun download(modelName: String): Boolean { return try {
        // updatePreview becomes true only after a fresh download that unpacked without error.
        var updatePreview = false
        // Only names already registered by ensureDownloaded or markAsNeededInNearFuture can be
        // downloaded.
        val info = models[modelName]
        if (info == null) {
            Util.logMessage("(modelInfo == null) $modelName")
            return false
        }
        AppLogger.logInfo(TAG, "download $modelName")
        // The lock is held until the outcome is known, so a waiter in ensureDownloaded reads
        // onSdCard only after this attempt has finished.
        info.lockModel()
        AppLogger.logInfo(TAG, "download $modelName .lock() done")
        try {

            val result = HttpManager.getInstance()
                .downloadAssets(modelName, getZipPath(modelName), true)

            //even in error cases set to tried download so that we don't keep
            //trying for every marker :P
            info.setDownloaded(true)
            // Downloaded: the archive is unpacked, and onSdCard reflects whether unpacking worked.
            if (result == HttpManager.DownloadResult.Downloaded) {
                val error = !unpackModel(modelName)
                info.setUnpackFailed(error)
                info.setOnSdCard(!error)
                updatePreview = !error
            } else if (result == HttpManager.DownloadResult.LocalUpToDate) {
                AppLogger.logInfo(TAG,
                    "Already downloaded model is up to date: $modelName")
                info.setOnSdCard(true)
                info.setDownloaded(true)
                info.setUnpackFailed(false)
            } else {
                if (info.isOnSdCard()) {
                    AppLogger.logInfo(TAG,
                        "Model $modelName is already on phone. Update failed -> use probably outdated version")
                } else {
                    AppLogger.logWarning(TAG,
                        "Model $modelName not on phone but download resulted in: " +
                                result.name)
                    info.setNotFoundRemote(true)
                    info.setUnpackFailed(false)
                    RealnoteManager.getInstance()!!.sendModelDownloadFeedback()
                }
            }
        } catch (e: Exception) {
            Util.logException(e)
        }
        // This comes after the inner catch, so an exception in the download or unpack still
        // releases the lock.
        info.unlockModel()
        if (updatePreview) {
            // This runs after the lock is released and on its own task, so waiters are not held up
            // by the server check.
            updatePreviewImageAsync(modelName)
        }

        // The return value reports whether usable files exist, not whether this download worked.
        // For example, a failed update with an older copy on the card returns true.
        return info.isOnSdCard()
    } catch (e: Exception) {
        Util.logException(e)
        false
    } }

    private fun updatePreviewImageAsync(modelName: String) {
        val modelDir = ArModelNode.basePath + modelName

        KotlinUtils.asyncWithoutResult(3) {
            //first delete the small preview if existing
            val path = ArModelNode.basePath + modelName + "/modelPreview.small200.png"
            val file = File(path)
            if (file.exists()) {
                if (file.delete()) {
                    AppLogger.logInfo(TAG, "Small preview image was found and deleted")
                } else {
                    AppLogger.logWarning(TAG, "Small preview image was found but not deleted")
                }
            } else {
                AppLogger.logInfo(TAG, "Small preview image was not found")
            }

            //then check if still in user model collection -> if yes
            //fire new event message to reload models in net view
            val newModelJson = HttpManager.getInstance().fetchJson("note/checkUserModelCollection", HashMap<String, Any?>().apply {
                this["userId"] = Global.userId
                this["modelName"] = modelName.trim()
            })
            if (newModelJson != null) {
                val data = Json.toMap(newModelJson)
                // Only a JSON boolean true counts as new. A missing key or any other value does
                // not.
                val isNew = data["isNew"] == true

                if (isNew) {
                    // The image path falls back from modelTinyPreview.png to modelPreview.png, and
                    // then to an empty path when neither file exists.
                    var imagePath = "$modelDir/modelTinyPreview.png"
                    if (!File(imagePath).exists()) {
                        AppLogger.logVerbose(TAG,
                            "new model image modelTinyPreview does not exist : $imagePath")

                        val previewPath = "$modelDir/modelPreview.png"
                        if (!File(previewPath).exists()) {
                            AppLogger.logVerbose(TAG,
                                "new model image modelPreview does not exist")
                            imagePath = ""
                        } else {
                            imagePath = previewPath
                        }
                    }

                    val params = WritableNativeMap()
                    params.putString("modelName", modelName)
                    params.putString("image", "file:///$imagePath")
                    RealnoteManager.getInstance()?.sendEvent("newModelAdded", params)
                }
            } else {
                AppLogger.logWarning(TAG,
                    "download: checking if model is in user's model collection failed... " + newModelJson)
            }
        }
    }

    /**
     * Synchronized on ModelManager, so only one call at a time checks and creates a map entry. The
     * returned future completes with whether the model's files are available.
     */
    @Synchronized
    fun ensureDownloaded(name: String): CompletableFuture<Boolean> {

        try {
            AppLogger.logInfo(TAG, "ensureDownloaded ($name) ...")

            // The part before the first dot is the model name, so "chair.glb" becomes "chair". Any
            // "invisible" name maps to "image", which is a virtual model and returns true below.
            val modelName = if (name.substringBefore(".") == "invisible") {
                //invisible models are treated as images
                "image"
            }
            else {
                name.substringBefore(".")
            }
            // Names with "@", names containing "loading", names starting with "welcome", and
            // virtual models need no files, so each gets an already completed future of true.
            if(modelName.contains("@")) return KotlinUtils.returnAndCompleteFuture(true)
            if (modelName.contains("loading")) return KotlinUtils.returnAndCompleteFuture(true)
            if (modelName.startsWith("welcome")) return KotlinUtils.returnAndCompleteFuture(true)
            if(isVirtualModel(modelName)) return KotlinUtils.returnAndCompleteFuture(true)

            var modelInfo = models[modelName]
            if (modelInfo == null) {
                // A new entry scans the folder in its constructor. A model found there still has
                // downloaded false, so it goes through one download call that can report
                // LocalUpToDate.
                modelInfo = ModelInfo(modelName)
                models[modelName] = modelInfo
                AppLogger.logInfo(TAG, "Model $modelName is not downloaded...")
            }


            if(modelInfo.isOnSdCard() && modelInfo.isDownloaded()) {
                AppLogger.logInfo(TAG, "Model '$modelName' is already downloaded!")
                return KotlinUtils.returnAndCompleteFuture(true)
            }

            // A held lock means a download is running. This task waits for it to finish and then
            // reports onSdCard, without starting a second download.
            if (modelInfo.isLocked()) {
                val future = CompletableFuture<Boolean>()

                //download already started but not yet finished
                AppLogger.logInfo(TAG, "Model $modelName is downloading, wait for completion")
                KotlinUtils.asyncWithoutResult(3) {
                    modelInfo.waitForUnlock()
                    AppLogger.logInfo(TAG, "Model $modelName is downloading, COMPLETED")
                    future.complete(modelInfo.isOnSdCard())
                }
                return future
            }

            val future = CompletableFuture<Boolean>()
            // The download runs on a background task because download blocks on the model lock.
            KotlinUtils.asyncWithoutResult(3) {
                try {
                    AppLogger.logInfo(TAG, "Model $modelName call download")
                    val result = download(modelName)
                    AppLogger.logInfo(TAG, "Model $modelName download result: $result")
                    // Stores download's return value as onSdCard, so the flag matches the value
                    // the future completes with.
                    modelInfo.setOnSdCard(result)
                    future.complete(result)
                } catch (e: Exception) {
                    Util.logException(e)
                    future.completeExceptionally(e)
                }
            }
            return future
        } catch (e: Exception) {
            Util.logException(e)
            return KotlinUtils.returnAndCompleteFuture(false)
        }
    }

    /**
     * These names stand for models without downloadable files. Any name containing "@" counts as
     * one.
     */
    fun isVirtualModel(name:String):Boolean{
        return name == "invisible" || name == "image" || name == "text" || name.contains("@")
    }

    /**
     * Synchronized on ModelManager, as ensureDownloaded is, so concurrent calls do not interleave
     * the check and the creation of an entry. An entry already there, downloading or not, is kept.
     */
    @Synchronized
    fun markAsNeededInNearFuture(name: String) {
        // Only the extension is cut off here, without the "invisible" mapping of ensureDownloaded.
        // "invisible" is returned early as a virtual model anyway.
        val modelName = name.substringBefore(".")
        AppLogger.logInfo(TAG, "markAsNeededInNearFuture called for $modelName")
        if(isVirtualModel(modelName)){
            AppLogger.logInfo(TAG, "markAsNeededInNearFuture: $modelName is virtual model -> return")
            return
        }
        // An entry whose download attempt has already finished needs nothing more. An entry that
        // exists but was never downloaded goes on to the update check.
        if (models.containsKey(modelName) && models[modelName]!!.isDownloaded()) {
            return
        }

        if (!models.containsKey(modelName)) {
            AppLogger.logInfo(TAG, "markAsNeededInNearFuture: $modelName is not found in model map")
        } else {
            AppLogger.logInfo(TAG,
                "markAsNeededInNearFuture: $modelName is found in model map but not yet checked for an update")
        }

        //not yet downloaded!
        models.getOrPut(modelName) { ModelInfo(modelName) }
        // The background task starts ensureDownloaded only when no download holds the lock.
        // ensureDownloaded then does the remaining checks itself.
        KotlinUtils.asyncWithoutResult(3) {
            val info = models[modelName]
            if (info == null || !info.isLocked()) {
                AppLogger.logInfo(TAG, "markAsNeededInNearFuture download: $modelName")
                ensureDownloaded(modelName)
                AppLogger.logInfo(TAG, "markAsNeededInNearFuture download done $modelName")
            }
        }
    }
}
