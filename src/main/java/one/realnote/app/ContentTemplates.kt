/*
 * Keeps one shared list of model templates, read from folders under basePath, and returns filtered
 * or playground subsets of it as JSON strings. loadFromSdCard fills the list from disk at once
 * when favorites.txt exists. Otherwise it fetches the starter list from the server, downloads
 * those models through ModelManager, writes their names into favorites.txt and then scans disk.
 * The loaded, sdCardLoading and loadPromise fields let callers wait on a load that is already
 * running, and toFilteredJsonString waits on loadPromise before it reads the list. Playground
 * templates come from a separate server list and are appended to the same templates list.
 */
package one.realnote.app

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.future.await
import one.realnote.app.http.HttpManager
import one.realnote.app.reader.ReaderProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.CompletableFuture

/**
 * All state sits in the single instance held by TemplateCompanion.instance, and the public vars
 * can be read or reset from outside the class.
 */
class ContentTemplates {
    private val tag = "ContentTemplates"
    /**
     * Set to true only after a disk scan in loadFromSdCard finishes. While it is true,
     * loadFromSdCard returns at once.
     */
    var loaded = false
    /**
     * Set by loadPlaygroundModels as soon as its downloads are scheduled. getPlaygroundTemplates
     * checks it to decide whether to start a first fetch.
     */
    private var playgroundLoaded = false
    /**
     * Set to true by getPlaygroundTemplates once it has a result array. Nothing in this class
     * reads it.
     */
    var ready = false
        get() = field
    /**
     * Makes a second loadFromSdCard call return at once while a load is running. It is cleared on
     * each path that completes loadPromise.
     */
    var sdCardLoading = false
    /**
     * Completed with true after a successful scan. It is completed with false when Global.hasPlace
     * is false or the starter list cannot be fetched or parsed. It is never set back to null here,
     * so a later load completes an already finished future, which has no effect, unless a caller
     * installs a fresh one.
     */
    var loadPromise: CompletableFuture<Boolean>? = null
    /**
     * Replaced as a whole by the sorted scan in loadFromSdCard, appended to by
     * loadPlaygroundModels, and sorted in place by toFilteredJsonString.
     */
    var templates = ArrayList<ModelTemplate>()

    // Sorts by "position"; null templates and templates without a position go last
    private object TemplatePositionOrder : Comparator<ModelTemplate?> {
        override fun compare(a: ModelTemplate?, b: ModelTemplate?): Int {
            if (b == null && a != null) {
                return -1
            }

            if (a == null && b != null) {
                return 1
            }

            if (a == null && b == null) {
                return 0
            }

            // The null checks above leave both a and b non-null here, so these !! cannot throw.
            if (b!!.json["position"] == null && a!!.json["position"] != null) {
                return -1
            }

            if (a!!.json["position"] == null && b!!.json["position"] != null) {
                return 1
            }

            if (a!!.json["position"] == null && b!!.json["position"] == null) {
                return 0
            }

            if (a!!.json["position"].toString() != "null" &&
                a.json["position"].toString().toInt() > b!!.json["position"].toString().toInt()) {
                return 1
            }

            if (a.json["position"].toString().toInt() < b.json["position"].toString().toInt()) {
                return -1
            }

            return 0
        }
    }

    /**
     * Compares the argument with containingFolder, not with any guid field, and returns the first
     * match in the current list order, or null.
     */
    private fun findTemplateByGuid(guid: String): ModelTemplate? {
        for (template in templates) {
            if (template.containingFolder == guid) {
                return template
            }
        }

        return  null
    }

    /**
     * Returns the first template in the current order whose name matches, or null.
     * toFilteredJsonString uses it to find the two Frameless entries.
     */
    fun findTemplateByName(name: String): ModelTemplate? {
        for (template in templates) {
            if (template.name == name) {
                return template
            }
        }

        return  null
    }

    /**
     * Overwritten by each successful getOwnAssetList call. On failure the previous list stays in
     * place.
     */
    private var ownAssetList: JsonArray<JsonObject> = JsonArray()
    /**
     * Clears only loaded, so the next loadFromSdCard rescans. templates and loadPromise stay as
     * they are until that scan replaces them.
     */
    fun resetLoaded() {
        loaded = false
    }

    /**
     * Fetch errors and parse errors both log a warning and return null. A null reply reaches
     * assets!!, and the exception it throws is caught by the second block, so it also ends as
     * null.
     */
    private suspend fun getOwnAssetList(): JsonArray<JsonObject>? {
        var assets: String?

        try {
            val args = HashMap<String, Any?>()
            args["userId"] = Global.userId
            assets = HttpManager.getInstance().fetchString("note/getPreviewAssets", args)
        } catch (e: Exception) {
            AppLogger.instance.logWarning(tag, "getAsset exception caught: $e")
            return null
        }

        try {
            if (assets != null) {
                AppLogger.instance.logVerbose(tag, assets)
            } else {
                AppLogger.instance.logVerbose(tag, "getOwnAssetList: list was null")
            }

            ownAssetList = JsonParser.parseJsonArray(assets!!)
        } catch (e: Exception) {
            AppLogger.instance.logWarning(tag, "getAsset exception caught: $e")
            return null
        }

        return ownAssetList
    }

    /**
     * Returns editing.previewImage of the template whose containingFolder equals guid. If no
     * template matches, it starts loadPlaygroundModels without awaiting the returned future and
     * returns "". A missing editing object or a non-string previewImage fails the cast, which is
     * caught and also gives "".
     */
    suspend fun getPlaygroundModelImage(guid: String): String {
        try {
            AppLogger.instance.logVerbose(tag, "getPlaygroundModelImage for $guid")
            val template = findTemplateByGuid(guid)
            val outputJson: JsonObject
            if (template != null) {
                AppLogger.instance.logVerbose(tag, "getPlaygroundModelImage, template found")
                outputJson = template.json["editing"] as JsonObject

                AppLogger.instance.logVerbose(tag,
                    "getPlaygroundModelImage editingJson found with ${outputJson["previewImage"] as String}")

                return outputJson["previewImage"] as String
            } else {
                AppLogger.instance.logVerbose(tag,
                        "getPlaygroundModelImage did not find template $guid, loading playground templates and retrying")
                loadPlaygroundModels()
                return ""
            }
        } catch (e: Exception) {
            AppLogger.instance.logWarning(tag, "getPlaygroundModelImage error: $e")
            return ""
        }
    }

    /**
     * On a first call, loadPlaygroundModels is not awaited, so the scan at 151 may still find no
     * playground entries. The size-zero branch then fetches again and awaits that future, which
     * completes after the downloads and the folder scan. Any exception returns "" rather than
     * "[]".
     */
    suspend fun getPlaygroundTemplates(): String {
        try {
            val templatesJsonArray: JsonArray<JsonObject>

            if (!playgroundLoaded) {
                loadPlaygroundModels()
            }

            val playgroundTemplates = JsonArray<JsonObject>()
            for (template in templates) {
                if (template.isPlayground) {
                    playgroundTemplates.add(template.json)
                }
            }

            if (playgroundTemplates.size == 0) {
                val promise = loadPlaygroundModels()
                templatesJsonArray = promise.await()
            } else {
                // Deduplicates by the "model" key, and the first entry in templates order wins.
                // Example: three playground templates where two share model "m1" give two entries.
                // Entries without "model" all collapse into one, keyed by null.
                val playgroundNames = HashSet<Any?>()

                val playgroundList = ArrayList<JsonObject>()

                for (playgroundBase in playgroundTemplates) {
                    if (playgroundNames.add(playgroundBase["model"])) {
                        playgroundList.add(playgroundBase)
                    }
                }
                templatesJsonArray = JsonArray(playgroundList)
            }

            ready = true

            // The true argument asks Klaxon for pretty-printed JSON.
            val jsonContent = templatesJsonArray.toJsonString(true)
            AppLogger.instance.logInfo(tag, "Return from getPlaygroundModels: $jsonContent")
            return jsonContent
        } catch (e: Exception) {
            AppLogger.instance.logWarning(tag, "getPlaygroundTemplates exception caught: $e")
            return ""
        }
    }

    /**
     * Resolves the React Native promise with true as soon as loadFromSdCard returns, whatever the
     * outcome. On the server path that happens before the downloads finish.
     */
    fun loadFromSdCardAsync(promise: Promise? = null) {
        AppLogger.instance.logVerbose(tag, "load from sd card async")
        KotlinUtils.asyncWithoutResult(10) {
            loadFromSdCard()
            promise?.resolve(true)
        }
    }

    /**
     * The favorites.txt path scans disk synchronously. The server path hands the downloads and the
     * scan to an async block and returns before they finish.
     */
    suspend fun loadFromSdCard() {
        AppLogger.instance.logVerbose(tag, "load from sd card")
        // Returns without completing any future, so a waiting caller depends on the load already
        // running to complete loadPromise.
        if (loaded || sdCardLoading) {
            return
        }

        sdCardLoading = true

        if (loadPromise == null) {
            loadPromise = CompletableFuture()
        }

        // Paths are built by plain concatenation, so basePath needs a trailing separator. When
        // this file exists, the server is not contacted.
        if (File(basePath+"favorites.txt").exists()) {
            val reader = ReaderProvider.instance.reader()
            // Maps each favorites line to its 1-based rank, so lines "A","B" give A=1 and B=2. A
            // repeated line keeps its later rank because the map entry is overwritten.
            val positions = HashMap<Any?, Int>()
            var position = 1
            try {
                File(basePath+"favorites.txt").forEachLine {
                    positions[it] = position++
                    AppLogger.instance.logInfo(tag, "Name in favorites: $it")
                }
            } catch (e: IOException) {
                AppLogger.instance.logInfo(tag, "favorites.txt not found")
            }

            val loadedTemplates = ArrayList<ModelTemplate>()

            try {
                val file = File(basePath)
                val files = file.listFiles()

                // A folder is skipped if its name contains fieldPreview or welcome, if it has no
                // modelPreview.json, if that file reads as null, or if template.load returns
                // false.
                if (files != null && files.isNotEmpty()) {
                    for (model in files) {
                        if (model.isDirectory) {
                            if (!model.name.contains("fieldPreview")) {
                                if (!model.name.contains("welcome")) {
                                    val modelPreviewFile = File(model.path + "/modelPreview.json")
                                    // Falls back from png to webp. If neither exists, the missing
                                    // webp File is still passed to load.
                                    var previewIcon: File? = File(model.path + "/modelPreview.png")

                                    if (!previewIcon!!.exists()) {
                                        previewIcon = File(model.path + "/modelPreview.webp")

                                        if (!previewIcon!!.exists()) {
                                            Util.instance.logMessage("missing modelPreview")
                                        }
                                    }

                                    if (modelPreviewFile.exists()) {
                                        val path = modelPreviewFile.path
                                        val modelJson = reader.readFile(path)
                                        if (modelJson != null) {
                                            val template = ModelTemplate()

                                            if (template.load(modelJson, model.name, previewIcon)) {
                                                AppLogger.instance.logVerbose(tag,
                                                    "adding:" + template.json["name"])
                                                loadedTemplates.add(template)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                Util.instance.logException(e)
            }

            // Names not listed in favorites rank 100. Example: favorites A,B and folders C,B,A
            // sort to A(1), B(2), C(100). sortedWith is stable, so unlisted templates keep the
            // listFiles order, which the platform does not define.
            templates = ArrayList(loadedTemplates.sortedWith(Comparator { a, b ->
                val aName = a.json["name"]
                val bName = b.json["name"]
                if ((positions[aName]?:100) > (positions[bName]?:100)) 1 else if ((positions[aName]?:100) < (positions[bName]?:100)) -1 else 0
            }))
            templates.forEach {
                AppLogger.instance.logVerbose(tag, "" + it.json["name"] + positions[it.json["name"]])
            }

            // loaded is set before the future completes, so a caller woken by loadPromise already
            // sees loaded as true.
            loaded = true
            sdCardLoading = false
            loadPromise?.complete(true)
            return
        }

        // Without Global.hasPlace the load ends as failed, and no server request is made.
        if (!Global.hasPlace) {
            sdCardLoading = false
            loadPromise?.complete(false)
            return
        }

        val args = HashMap<String, Any?>()
        args["userId"] = Global.userId
        var modelNames = HttpManager.getInstance()
                .fetchString("note/getStarterModels", args)
        if (modelNames === null) {
            AppLogger.instance.logWarning(tag, "Konnte Startermodels nicht holen")
            sdCardLoading = false
            loadPromise?.complete(false)
            return
        }
        // An error page in place of the list (a 403 once the server dropped the session) ends the
        // load as no answer does.
        val modelList: JsonArray<JsonObject> = try { JsonParser.parseJsonArray(modelNames) } catch (e: Exception) {
            Util.instance.logException(e)
            sdCardLoading = false
            loadPromise?.complete(false)
            return
        }
        AppLogger.instance.logVerbose(tag,"Konnte Startermodels holen: $modelList")
        AppLogger.instance.logVerbose(tag,modelNames)
        try {
            // The block runs through KotlinUtils.asyncWithoutResult, and this method returns
            // without waiting for it. sdCardLoading stays true until thenAccept or exceptionally
            // runs, and this catch covers only errors raised while scheduling the block.
            KotlinUtils.asyncWithoutResult(3) {
                val futures = mutableListOf<CompletableFuture<*>>()
                for (model in modelList) {
                    // A model entry without "guid" falls back to the text "MissingName", which is
                    // then passed to ensureDownloaded.
                    val guid = model.getOrDefault("guid", "MissingName") as String
                    AppLogger.instance.logInfo(tag, "download Model with guid: $guid")
                    futures.add(ModelManager.ensureDownloaded(guid))
                }
                // allOf completes exceptionally if any download fails. In that case thenAccept is
                // skipped, favorites.txt is not written, and exceptionally reports false.
                CompletableFuture.allOf( *futures.toTypedArray() )
                        .thenAccept {
                            // Collects the names one per line in server order, so the ranks read
                            // back below follow that order. Example: guids g1,g2 named X,Y give
                            // "X\nY\n", so X=1 and Y=2.
                            var starterModels = ""

                            val saveFile = File(basePath+"favorites.txt")
                            for (model in modelList) {
                                val guid = model.getOrDefault("guid", "MissingName") as String
                                // readText throws if a download left no modelPreview.json. The
                                // exception turns the thenAccept result exceptional, and the
                                // exceptionally handler below takes over.
                                val previewJson = File(basePath+guid+"/modelPreview.json").readText()
                                val parsed = JsonParser.parseJsonObject(previewJson)
                                val name = parsed["name"] as String
                                starterModels = starterModels + name + "\n"
                            }

                            saveFile.writeText(starterModels)

                            // From here the steps repeat the local path: read ranks, scan folders,
                            // sort, then mark the load done.
                            val reader = ReaderProvider.instance.reader()
                            val positions = HashMap<Any?, Int>()
                            var position = 1
                            try {
                                File(basePath+"favorites.txt").forEachLine {
                                    positions[it] = position++;
                                    AppLogger.instance.logInfo(tag, "Name in favorites: $it")
                                }
                            } catch (e: IOException) {
                                AppLogger.instance.logInfo(tag, "favorites.txt not found")
                            }

                            val loadedTemplates = ArrayList<ModelTemplate>()

                            try {
                                val file = File(basePath)
                                val files = file.listFiles()

                                if (files != null && files.isNotEmpty()) {
                                    for (model in files) {
                                        if (model.isDirectory) {
                                            if (!model.name.contains("fieldPreview")) {
                                                if (!model.name.contains("welcome")) {
                                                    val modelPreviewFile = File(model.path + "/modelPreview.json")
                                                    var previewIcon: File? = File(model.path + "/modelPreview.png")

                                                    if (!previewIcon!!.exists()) {
                                                        previewIcon = File(model.path + "/modelPreview.webp")

                                                        if (!previewIcon!!.exists()) {
                                                            Util.instance.logMessage("missing modelPreview")
                                                        }
                                                    }

                                                    if (modelPreviewFile.exists()) {
                                                        val path = modelPreviewFile.path
                                                        val modelJson = reader.readFile(path)
                                                        if (modelJson != null) {
                                                            val template = ModelTemplate()

                                                            if (template.load(modelJson, model.name, previewIcon)) {
                                                                AppLogger.instance.logVerbose(tag,
                                                                        "adding:" + template.json["name"])
                                                                loadedTemplates.add(template)
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (e: IOException) {
                                Util.instance.logException(e)
                            }

                            templates = ArrayList(loadedTemplates.sortedWith(Comparator { a, b ->
                                val aName = a.json["name"]
                                val bName = b.json["name"]
                                if ((positions[aName]?:100) > (positions[bName]?:100)) 1 else if ((positions[aName]?:100) < (positions[bName]?:100)) -1 else 0
                            }))
                            templates.forEach {
                                AppLogger.instance.logVerbose(tag, "" + it.json["name"] + positions[it.json["name"]])
                            }

                            loaded = true
                            sdCardLoading = false
                            loadPromise?.complete(true)
                        }
                        .exceptionally {
                            Util.instance.logException(it)
                            sdCardLoading = false
                            loadPromise?.complete(false)
                            null
                        }
            }
        } catch( e: Exception) {
            Util.instance.logException(e)
        }
    }

    /**
     * Sends no userId. The returned future completes with the playground template JSON once every
     * download has ended. whenComplete runs even if some downloads failed, so a failed model is
     * simply absent from the scan. The scan covers every folder under basePath, not only the guids
     * just fetched.
     */
    private suspend fun loadPlaygroundModels(): CompletableFuture<JsonArray<JsonObject>> {
        val args = HashMap<String, Any?>()

        var modelNames = HttpManager.getInstance()
                .fetchString("note/getPlaygroundTemplates", args)
        val future = CompletableFuture<JsonArray<JsonObject>>()
        val modelArr = JsonArray<JsonObject>()

        if (modelNames === null) {
            AppLogger.instance.logWarning(tag, "getPlaygroundTemplates could not retrieve playground models")
            future.complete(modelArr)
            return future
        }

        // Not wrapped in try, so malformed server text throws out of this function to the caller.
        // getPlaygroundTemplates and getPlaygroundModelImage both catch it.
        val modelList: JsonArray<JsonObject> = JsonParser.parseJsonArray(modelNames)
        val futures = mutableListOf<CompletableFuture<*>>()
        for (model in modelList) {
            val guid = model.getOrDefault("guid", "MissingName") as String
            AppLogger.instance.logInfo(tag, "download Model with guid: $guid")
            futures.add(ModelManager.ensureDownloaded(guid))
        }
        CompletableFuture.allOf(*futures.toTypedArray())
                .whenComplete { _, _ ->
                    val reader = ReaderProvider.instance.reader()
                    val loadedTemplates = ArrayList<ModelTemplate>()
                    try {
                        val file = File(basePath)
                        val files = file.listFiles()
                        if (files?.isNotEmpty() == true) {
                            for (model in files) {
                                if (model.isDirectory) {
                                    if (!model.name.contains("fieldPreview")) {
                                        if (!model.name.contains("welcome")) {
                                            val modelPreviewFile = File("${model.path}/modelPreview.json")
                                            if (modelPreviewFile.exists()) {
                                                // A non-Boolean isPlayground value fails the cast.
                                                // The catch at 479 then completes the future with
                                                // whatever was collected before that folder.
                                                var isPlayground = false
                                                val previewContent = JsonParser.parseJsonObject(modelPreviewFile.readText())

                                                if (previewContent.containsKey("isPlayground")) {
                                                    isPlayground = previewContent["isPlayground"] as Boolean
                                                }

                                                if (isPlayground) {
                                                    val path = modelPreviewFile.path
                                                    val modelJson = reader.readFile(path)

                                                    if (modelJson != null) {
                                                        val template = ModelTemplate()

                                                        // Always passes the png icon, without the webp
                                                        // fallback used in loadFromSdCard.
                                                        if (template.load(modelJson, model.name, File("${model.path}/modelPreview.png"))) {
                                                            AppLogger.instance.logVerbose(tag, "adding:" + template.json["name"])
                                                            // Deduplicates by name in the local list, the result
                                                            // array and the shared templates list, so repeated
                                                            // calls do not add the same template to templates
                                                            // twice.
                                                            if (!loadedTemplates.any { it.name == template.name }) {
                                                                loadedTemplates.add(template)
                                                            }

                                                            if (!modelArr.any { it["name"] == template.json["name"] }) {
                                                                modelArr.add(template.json)
                                                            }

                                                            if (!templates.any { it.name == template.name }) {
                                                                templates.add(template)
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The future is completed on both the success and the error path, with an
                        // empty or partial array in the second case.
                        future.complete(modelArr)
                    } catch (e: Exception) {
                        Util.instance.logException(e)
                        future.complete(modelArr)
                    }
                }

        // This flag is set once the downloads are scheduled, before the whenComplete block has
        // added anything. templates may still lack playground entries right after this call.
        playgroundLoaded = true

        return future
    }

    /**
     * Waits for a disk load if none has finished and returns "[]" if that load reports false. It
     * then sorts templates by position and renumbers the first four that pass the filter as 1 to
     * 4. These positions are written into the shared template JSON, so the next sort starts from
     * them.
     */
    suspend fun toFilteredJsonString(filterFunction: (template: ModelTemplate) -> Boolean): String {
        val filteredTemplates = JsonArray<JsonObject>()
        if (!loaded) {
            val promise = CompletableFuture<Boolean>()
            // loadFromSdCard creates its own future only when loadPromise is null, and every
            // finishing load completes whatever future loadPromise holds at that moment. So this
            // promise is also completed when a load already in progress finishes, because that
            // load returns early here and completes it later. A future an earlier caller installed
            // is completed along with it, so that caller's wait ends too.
            loadPromise?.let { earlier -> promise.thenAccept { earlier.complete(it) } }
            loadPromise = promise
            loadFromSdCard()
            val result = promise.await()
            if (result) {
                AppLogger.instance.logVerbose(tag, "promise awaited")
            } else {
                AppLogger.instance.logVerbose(tag, "promise awaited but false")
                return "[]"
            }
        }
        AppLogger.instance.logVerbose(tag, "1.:" + templates.size)

        // Refreshes ownAssetList. A failure is only logged and does not stop the listing.
        getOwnAssetList()
        templates.sortWith(TemplatePositionOrder)

        AppLogger.instance.logVerbose(tag, "2.:" + templates + ".size")
        var position = 1
        for (template in templates) {
            if (filterFunction(template)) {
                template.json["position"] = position
                AppLogger.instance.logVerbose(tag,"" + template.json["name"] + " position:" + template.json["position"])

                filteredTemplates.add(template.json)
                // The counter reaches 5 right after the fourth match is added, so at most four
                // filtered templates are returned. Example: matches A to E give A to D positions 1
                // to 4, and E keeps its old position.
                if (++position == 5) {
                    break
                }
            }
        }

        // Append FramelessImage and FramelessText if the filter did not include them
        val framelessImage = findTemplateByName("FramelessImage")
        val framelessText = findTemplateByName("FramelessText")
        var imageFound = false
        var textFound = false
        // Only the filtered output is checked. The Frameless entries are then appended with
        // positions 5 and 6 even when fewer than four templates matched. Example: two matches give
        // positions 1, 2, 5, 6.
        for (i in 0 until filteredTemplates.size) {
            if (filteredTemplates[i]["name"] == "FramelessImage") {
                imageFound = true
            }  else if (filteredTemplates[i]["name"] == "FramelessText") {
                textFound = true;
            }
        }

        if (!imageFound && framelessImage != null) {
            // Writes into the shared JSON, so the next sort places this template after any that
            // hold positions 1 to 4.
            framelessImage.json["position"] = 5
            filteredTemplates.add(framelessImage.json)
        }

        if (!textFound && framelessText != null) {
            framelessText.json["position"] = 6
            filteredTemplates.add(framelessText.json)
        }

        return filteredTemplates.toJsonString(true)
    }

    /**
     * instance is created once, when the class is initialised, and getInstance returns that same
     * object to Java callers. basePath starts empty and must be set, with a trailing separator,
     * before any load.
     */
    companion object TemplateCompanion {
        @JvmStatic var basePath = ""
        @JvmField val instance = ContentTemplates()
        @JvmStatic fun getInstance() = instance
    }
}
