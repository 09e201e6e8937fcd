/*
 * Parses Wavefront OBJ text into a Sceneform ModelRenderable, reading any referenced MTL library
 * for per-group materials. loadModel reads lines on a background task. The v, vt and vn lines fill
 * the position, texture-coordinate and normal lists. Each f line expands its corners into new
 * Vertex objects and appends triangles to the current FaceGroup, and usemtl starts a new group.
 * Afterwards, on the UI thread, the default material and every library material are built as
 * futures; once all complete, each group becomes a submesh over the shared vertex list and the
 * renderable is built.
 */
package one.realnote.app.render3D.wavefront

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.Renderable
import com.google.ar.sceneform.rendering.RenderableDefinition
import com.google.ar.sceneform.rendering.Texture
import com.google.ar.sceneform.rendering.Vertex
import com.google.ar.sceneform.rendering.Vertex.UvCoordinate
import one.realnote.app.AppLogger
import one.realnote.app.BitmapUtils
import one.realnote.app.KotlinUtils
import one.realnote.app.MainActivity
import one.realnote.app.Util
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.StringTokenizer
import java.util.concurrent.CompletableFuture

/**
 * Holds the parse state for one model. Nothing in this class clears the lists, so a second
 * loadModel on the same instance appends to the data already held.
 */
class WavefrontLoader {
    /**
     * This first group is added to groups by the first face read before any usemtl line, so such
     * faces get a submesh with the default material.
     */
    private var currentGroup = FaceGroup()
    /**
     * Each group becomes one submesh, so a usemtl name repeated in the file yields separate
     * submeshes.
     */
    private val groups = ArrayList<FaceGroup>()
    /**
     * These lists fill in file order and face tokens index them 1-based; a vt, v or vn line that
     * fails to parse adds nothing.
     */
    private val uvCoordinates = ArrayList<UvCoordinate>()
    val positions = ArrayList<Vector3>()
    val normals = ArrayList<Vector3>()
    /**
     * One entry per face corner, never shared between faces. Every group's triangle indices point
     * into this single list, which becomes the vertex buffer of the whole renderable.
     */
    val vertices = ArrayList<Vertex>()
    /**
     * Set by loadMaterials once the plain red material is built, and used for any group whose
     * material cannot be resolved.
     */
    private var defaultMaterial: Material? = null
    /**
     * Replaced by each mtllib line, so only the last one read is used.
     */
    var mtlLibrary: MtlLibrary? = null

    /**
     * Keeps only the diffuse colour and diffuse texture name from an MTL entry; the other setters
     * accept values and drop them. The built Sceneform material is cached here.
     */
    class MtlMaterial(val name: String = "") {
        var textureName: String? = null
        private var material: Material? = null
        private var diffuse: Vector3? = null
        fun setAmbient(ambient: Vector3?) {}
        fun setDiffuse(diffuse: Vector3?) {
            this.diffuse = diffuse
        }

        fun setSpecular(specular: Vector3?) {}
        fun setShininess(shininess: Float) {}
        fun setOpacity(opacity: Float) {}

        fun setMaterial(material: Material?) {
            this.material = material
        }

        fun getMaterial(): Material? {
            return material
        }

        /**
         * Returns the cached material at once if already built. Otherwise it builds a textured
         * material when textureName is set, or a flat colour from the diffuse value. The material
         * is cached through setMaterial before the future completes, so FaceGroup.resolveMaterial
         * sees it from then on.
         */
        fun buildMaterial(modelFolderName: String): CompletableFuture<Material> {
            if (material != null) {
                return KotlinUtils.returnAndCompleteFuture(material!!)
            }
            val activity = MainActivity.getInstance()
            // Red unless a Kd colour was parsed, e.g. Kd 0.2 0.4 0.6 gives Color(0.2, 0.4, 0.6);
            // the lambda below captures it.
            var color = Color(1.0f, 0.0f, 0.0f)
            if (diffuse != null) {
                color = Color(diffuse!!.x, diffuse!!.y, diffuse!!.z)
            }
            val future = CompletableFuture<Material>()
            KotlinUtils.runOnUiThread("ObjLoad.buildSceneformMaterial") {
                if (textureName != null) {
                    // The map_Kd name is resolved relative to the model folder, e.g. folder
                    // models/chair with wood.png gives models/chair/wood.png.
                    val textureFileName = "$modelFolderName/${textureName}"
                    var bitmap = BitmapUtils.instance!!.loadBitmapFile(textureFileName)
                    if (bitmap == null) {
                        // Fallback texture: a 16x16 bitmap filled with red
                        bitmap = Bitmap.createBitmap(
                            16,
                            16,
                            Bitmap.Config.ARGB_8888
                        )
                        bitmap.eraseColor(0xffffffffL.toInt())
                        val canvas = Canvas(bitmap)
                        canvas.drawColor(android.graphics.Color.RED)
                    }
                    // A failure in building either the texture or the material is logged and
                    // passed to the returned future, so loadMaterials sees it.
                    Texture.builder().setSource(bitmap)
                        .build()
                        .thenAccept { texture ->
                            MaterialFactory.makeOpaqueWithTexture(
                                activity,
                                texture
                            ).thenAccept { materialCurrent ->
                                setMaterial(materialCurrent)
                                future.complete(materialCurrent)
                            }
                                .exceptionally { exception ->
                                    Util.instance!!.logException(exception)
                                    future.completeExceptionally(exception)
                                    null
                                }
                        }.exceptionally { exception ->
                            Util.instance!!.logException(exception)
                            future.completeExceptionally(exception)
                            null
                        }
                } else {
                    // A flat opaque material, cached the same way as the textured one.
                    MaterialFactory.makeOpaqueWithColor(activity, color).thenAccept { mat ->
                        setMaterial(mat)
                        future.complete(mat)
                    }
                        .exceptionally { exception ->
                            Util.instance!!.logException(exception)
                            future.completeExceptionally(exception)
                            null
                        }
                }
            }

            return future;
        }
    }

    /**
     * A name-to-material map filled while constructing. A missing or unreadable MTL file leaves it
     * empty or partly filled rather than throwing.
     */
    class MtlLibrary(modelFolderName: String, mtlFileName: String) :
        HashMap<String, MtlMaterial>() {

        init {
            try {
                var mtlPath = "$modelFolderName/$mtlFileName"
                // For example mtllib scene reads scene.mtl in the model folder, while scene.mtl is
                // kept as is.
                if (!mtlPath.endsWith(".mtl")) {
                    mtlPath = "$mtlPath.mtl"
                }

                val mtlFile = File(mtlPath)
                // A missing file is only logged; the empty library makes every group fall back to
                // the default material.
                if (!mtlFile.exists()) {
                    AppLogger.instance!!.logInfo(TAG, "No mtl file for " + mtlFile.absolutePath)
                } else {
                    val mtlReader =
                        BufferedReader(InputStreamReader(FileInputStream(mtlFile)))
                    readMaterials(mtlReader)
                }
            } catch (exception: Exception) {
                Util.instance!!.logException(exception)
            }
        }

        /**
         * Picks the main material: the first textured entry met, replaced by any textured entry
         * whose texture name starts with model. (the last such met wins). HashMap iteration order
         * decides "first". With wood.png and model.png entries, the model.png one wins in either
         * order. Returns null when no entry has a texture.
         */
        fun findModelMaterial(): MtlMaterial? {
            var foundMaterial: MtlMaterial? = null
            for (item in this.entries) {
                if (foundMaterial == null && item.value.textureName != null) {
                    foundMaterial = item.value
                    continue
                }
                if (item.value.textureName != null && item.value.textureName!!.startsWith("model.")) {
                    foundMaterial = item.value

                }
            }
            return foundMaterial
        }

        /**
         * Applies each attribute line to the material from the latest newmtl. Any exception, such
         * as a non-numeric Ns or d value or a colour line with fewer than three numbers, is logged
         * and ends the read, keeping the materials put so far.
         */
        fun readMaterials(reader: BufferedReader) {
            AppLogger.instance!!.logVerbose("materials", "Reading material...")
            try {
                // Lines before the first newmtl go into this unnamed material, which is never put
                // in the map, so they have no effect.
                var material = MtlMaterial()
                var line = reader.readLine()
                while (line != null) {
                    line = line.trim()
                    if (line.isEmpty()) {
                        line = reader.readLine()
                        continue
                    }
                    if (line.startsWith("newmtl ")) {
                        // The name is everything after the keyword on the trimmed line, inner
                        // spaces included; a repeated name replaces the earlier map entry.
                        val currentMaterialName = line.substring("newmtl ".length)
                        AppLogger.instance!!.logInfo("Loader", "New material found: $currentMaterialName")
                        material = MtlMaterial(currentMaterialName)
                        put(currentMaterialName, material)
                    } else if (line.startsWith("map_Kd ")) {
                        val textureName = line.substring("map_Kd ".length).trim()
                        AppLogger.instance!!.logInfo("Loader", "New texture found: $textureName")

                        material.textureName = textureName
                    } else if (line.startsWith("Ka ")) {
                        // Ka, Ks, Ns, d and Tr are parsed but their setters store nothing; only Kd
                        // and map_Kd affect the built material.
                        val ambientColor = parseColor(line)
                        material.setAmbient(ambientColor)
                    } else if (line.startsWith("Kd ")) {
                        val diffuseColor = parseColor(line)
                        material.setDiffuse(diffuseColor)
                    } else if (line.startsWith("Ks ")) {
                        val specularColor = parseColor(line)
                        material.setSpecular(specularColor)
                    } else if (line.startsWith("Ns ")) {
                        val shininess = line.substring("Ns ".length).toFloat()
                        material.setShininess(shininess)
                    } else if (line.startsWith("d ")) {
                        val opacity = line.substring("d ".length).toFloat()
                        material.setOpacity(opacity)
                    } else if (line.startsWith("Tr ")) {
                        // Tr is the inverse of d, so Tr 0.25 becomes opacity 0.75.
                        val transparency =
                            1 - line.substring("Tr ".length).toFloat()
                        material.setOpacity(transparency)
                    } else if (line.startsWith("illum ")) {
                        // illumination model is not used
                    } else if (line[0] == '#') {
                        // comment line
                    } else {
                        AppLogger.instance!!.logInfo(TAG, "Ignoring MTL line: $line")
                    }
                    line = reader.readLine()
                }
            } catch (exception: Exception) {
                Util.instance!!.logException(exception)
            }
        }

        /**
         * StringTokenizer skips runs of spaces, so Kd  1 0 0 still parses. A non-numeric value
         * logs a warning and yields null, which clears an earlier diffuse. A missing value throws
         * NoSuchElementException to readMaterials.
         */
        private fun parseColor(line: String): Vector3? {
            val tokenizer = StringTokenizer(line, " ")
            tokenizer.nextToken() // skip the Ka, Kd or Ks keyword
            try {
                val r = tokenizer.nextToken().toFloat()
                val g = tokenizer.nextToken().toFloat()
                val b = tokenizer.nextToken().toFloat()
                return Vector3(r, g, b)
            } catch (e: NumberFormatException) {
                AppLogger.instance!!.logWarning(TAG, e.message ?: "")
            }
            return null
        }
    }

    /**
     * triangleIndices holds three entries per triangle, each an index into the loader's vertices
     * list.
     */
    class FaceGroup {
        var materialName: String? = null
        val triangleIndices = ArrayList<Int>()
        /**
         * Null when the group has no name, there is no library, the name is not in it or its
         * material was not built; the caller then uses defaultMaterial.
         */
        fun resolveMaterial(mtlLibrary: MtlLibrary?): Material? {
            val name = materialName
            if (name == null) {
                return null
            }
            if (mtlLibrary == null) {
                return null
            }
            return mtlLibrary[name]?.getMaterial()
        }
    }

    /**
     * Adds one new vertex per corner and the face's triangles to currentGroup. Returns false,
     * adding no triangles, when an index is not an integer.
     */
    private fun parseFace(line: String): Boolean {
        // Index of the first vertex this face adds; the triangles below are built relative to it.
        val startingVertexCount = vertices.size
        try {
            var segment = line.substring(2)
            val tokens: List<String> = when {
                segment.contains("  ") -> {
                    segment.split(Regex(" +"))
                }
                else -> {
                    segment.split(" ")
                }
            }
            for (token in tokens) {
                val elements: List<String> = when {
                    token.contains("//") -> {
                        token.split("//")
                    }
                    else -> {
                        token.split("/")
                    }
                }
                val elementCount = elements.count()
                // OBJ indices start at 1, so 1/2/3 means position 0, uv 1 and normal 2; a missing
                // part gives -1.
                val posCurrentIndex = elements[0].toInt() - 1
                val uvCurrentIndex = if (elementCount >= 2) elements[1].toInt() - 1 else -1
                val normCurrentIndex = if (elementCount >= 3) elements[2].toInt() - 1 else -1
                // Indices outside the parsed lists, including negative relative ones, fall back to
                // the origin, an up normal (0, 1, 0) and uv (0, 0) instead of throwing.
                val pos = if ((posCurrentIndex >= 0) && (posCurrentIndex < positions.size)) positions[posCurrentIndex] else Vector3(0.0f, 0.0f, 0.0f)
                val norm =
                    if (normCurrentIndex >= 0 && normCurrentIndex < normals.size) normals[normCurrentIndex] else Vector3(0.0f, 1.0f, 0.0f)
                val uv = if (uvCurrentIndex >= 0 && uvCurrentIndex < uvCoordinates.size) uvCoordinates[uvCurrentIndex] else UvCoordinate(0f, 0f)
                val vertex = Vertex.builder()
                    .setPosition(pos)
                    .setNormal(norm)
                    .setUvCoordinate(uv)
                    .build()
                vertices.add(vertex)
            }
        } catch (e: NumberFormatException) {
            AppLogger.instance!!.logException(TAG, e.message, e)
            return false
        }


        // Triangulate the polygon as a fan around its first vertex
        val startingIndex = startingVertexCount + 1
        // A quad whose first corner lands at index 10 adds vertices 10 to 13; i runs 11 and 12,
        // giving triangles (10, 11, 12) and (10, 12, 13). A triangle gives one, and a face with
        // fewer than three corners gives none.
        var i = startingIndex
        while (i <= vertices.size - 2) {
            currentGroup.triangleIndices.add(startingVertexCount)
            currentGroup.triangleIndices.add(i)
            currentGroup.triangleIndices.add(i + 1)
            i++
        }
        return true
    }

    private fun readTexCoordLine(line: String): Boolean {
        val uv = parseTexCoord(line)
        return if (uv != null) {
            uvCoordinates.add(uv)
            true
        } else {
            false
        }
    }

    /**
     * Reads u and v after the vt keyword; a third value is ignored. A non-numeric value prints and
     * returns null. A missing v throws NoSuchElementException, which stops the read in loadModel.
     */
    private fun parseTexCoord(line: String): UvCoordinate? {
        val tokenizer = StringTokenizer(line, " ")
        tokenizer.nextToken()
        try {
            val u = tokenizer.nextToken().toFloat()
            val v = tokenizer.nextToken().toFloat()
            return UvCoordinate(u, v)
        } catch (e: NumberFormatException) {
            println(e.message)
        }
        return null
    }

    /**
     * Extra values after x, y and z are ignored. Any failure, including a missing component, logs
     * a warning and returns false without adding.
     */
    private fun readVector(
        list: ArrayList<Vector3>,
        line: String
    ): Boolean {
        try {
            val tokenizer =
                StringTokenizer(line, " ")
            tokenizer.nextToken()
            val x = tokenizer.nextToken().toFloat()
            val y = tokenizer.nextToken().toFloat()
            val z = tokenizer.nextToken().toFloat()
            list.add(Vector3(x, y, z))
            return true
        } catch (parseException: Exception) {
            if (parseException.message == null) {
                AppLogger.instance!!.logWarning(TAG, "")
            } else {
                AppLogger.instance!!.logWarning(TAG, parseException.message ?: "")
            }
            return false
        }
    }

    /**
     * Builds the default material (red) for faces whose material the library lacks. Completes
     * with false once it is built when no mtllib was read. Otherwise it builds every library
     * material concurrently and completes with true once all have finished, or exceptionally
     * when one fails.
     */
    private fun loadMaterials(modelFolderName: String) : CompletableFuture<Boolean> {
        val resultFuture = CompletableFuture<Boolean>()
        // Built from an empty MtlMaterial, so it is the plain red colour; thenApply stores it in
        // defaultMaterial before this future completes.
        val defaultFuture = MtlMaterial().buildMaterial(modelFolderName).thenApply { material -> defaultMaterial = material; material }
        if (mtlLibrary == null) {
            return defaultFuture.thenApply { false }
        }
        val materialLoadFutures = ArrayList<CompletableFuture<Material>>()
        // Waiting on this thenApply future means defaultMaterial is set before the caller's
        // continuation runs.
        materialLoadFutures.add(defaultFuture)
        for (entry in mtlLibrary!!.entries) {
            materialLoadFutures.add(entry.value.buildMaterial(modelFolderName))
        }
        whenAllLoaded(materialLoadFutures).thenAccept {
            resultFuture.complete(true)
        }.exceptionally { exception ->
            resultFuture.completeExceptionally(exception)
            null
        }

        return resultFuture
    }

    /**
     * The returned future completes once every input finishes: with true if all completed
     * normally, otherwise exceptionally.
     */
    fun whenAllLoaded(futures: List<CompletableFuture<Material>>): CompletableFuture<Boolean> {
        val resultFuture = CompletableFuture<Boolean>()

        val combinedFuture = CompletableFuture
            .allOf(*futures.toTypedArray()) // Create a combined future from the list of futures
            .thenApply { resultFuture.complete(true) } // Once all futures are done, complete the result future with true

        return combinedFuture
    }

    /**
     * Returns at once while parsing runs on a background task. The future completes with the
     * renderable, or exceptionally when a material or the renderable fails to build.
     */
    fun loadModel(modelFolderName: String, reader: BufferedReader): CompletableFuture<Renderable> {
        val resultFuture = CompletableFuture<Renderable>()
        Color(0xff0000)
        MainActivity.getInstance()
        KotlinUtils.asyncWithoutResult {
            try {
                var line = reader.readLine()
                while (line != null) {
                    val currentLine = line.trim()
                    if (currentLine.isEmpty()) {
                        line = reader.readLine()
                        continue
                    }
                    // Dispatch is on the first character and keywords are then checked in full, so
                    // lines such as vp or other u and m lines are skipped.
                    val lineType = currentLine[0]
                    when (lineType) {
                        '#' -> {
                        }
                        'v' -> {
                            // The length check makes the second character safe to test.
                            if (currentLine.length > 2) {
                                if (currentLine[1] == ' ') {
                                    readVector(positions, currentLine)
                                } else if (currentLine[1] == 't') { // texture coordinate
                                    readTexCoordLine(currentLine)
                                } else if (currentLine[1] == 'n') {
                                    readVector(normals, currentLine)
                                }
                            }
                        }
                        'm' -> {
                            if (currentLine.startsWith("mtllib ")) {
                                // The MTL file is read immediately, during parsing.
                                mtlLibrary = MtlLibrary(modelFolderName, currentLine.substring("mtllib ".length))
                            }
                        }
                        'g', 's', 'o' -> {
                        }
                        'f' -> {
                            // If a usemtl line came first, groups is already non-empty, so the
                            // initial group is never added or used.
                            parseFace(currentLine)
                            if (groups.isEmpty()) {
                                groups.add(currentGroup)
                            }
                        }
                        'u' -> {
                            if (currentLine.startsWith("usemtl ")) {
                                // A fresh group starts even when the name repeats, and later faces
                                // go to it.
                                currentGroup = FaceGroup()
                                currentGroup.materialName = currentLine.substring("usemtl ".length).trim()
                                groups.add(currentGroup)
                            }
                        }
                        else -> {
                            println("Ignoring line: " + currentLine)
                            line = reader.readLine()
                            continue
                        }
                    }
                    line = reader.readLine()
                }
            } catch (exception: Exception) {
                // Any exception while reading ends parsing; it is logged and the model is still
                // built from the lines read so far.
                try {
                    Util.instance!!.logException(exception)
                } catch (breakerException: Exception) {
                    Util.instance!!.logException(breakerException)
                    return@asyncWithoutResult
                }
            }

            try {
                KotlinUtils.runOnUiThread("WaveFrontLoaderLoadModel") {
                    loadMaterials(modelFolderName).thenAccept {
                        // Looked up only after loadMaterials; it decides which submesh goes first.
                        val modelMaterial = mtlLibrary?.findModelMaterial()
                        val submeshes = ArrayList<RenderableDefinition.Submesh>()

                        for (group in groups) {
                            // defaultMaterial is set once loadMaterials has completed, so the
                            // assertion holds when a group's material is missing.
                            val material = (group.resolveMaterial(mtlLibrary) ?: defaultMaterial)!!
                            val submesh = RenderableDefinition.Submesh.builder()
                                .setTriangleIndices(group.triangleIndices)
                                .setMaterial(material)
                                .build()
                            // The group whose name matches the main material moves to the front;
                            // if several share that name, the last processed ends up first.
                            if (modelMaterial != null && group.materialName == modelMaterial.name) {
                                submeshes.add(0, submesh)
                            } else {
                                submeshes.add(submesh)
                            }
                        }
                        // All submeshes share this one vertex list, matching the indices computed
                        // in parseFace.
                        val modelDefinition = RenderableDefinition.builder()
                            .setVertices(vertices)
                            .setSubmeshes(submeshes)
                            .build()

                        ModelRenderable.builder().setSource(modelDefinition).build().thenAccept { modelRenderable ->
                            resultFuture.complete(modelRenderable)
                        }.exceptionally { exception ->
                            Util.instance!!.logException(exception)
                            resultFuture.completeExceptionally(exception)
                            null
                        }
                    }.exceptionally { exception ->
                        Util.instance!!.logException(exception)
                        resultFuture.completeExceptionally(exception)
                        null
                    }
                }
            } catch (exception: Exception) {
                Util.instance!!.logException(exception)
            }
        }
        return resultFuture
    }


    companion object {
        private const val TAG = "WavefrontLoader"
    }
}
