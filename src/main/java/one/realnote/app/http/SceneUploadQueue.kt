/*
 * Keeps an ordered queue of scene guids awaiting upload, held in memory and mirrored to
 * uploadQueue.txt in the scene cache directory, one guid per line. Callers add at the tail,
 * inspect the head as a guid or a resolved Scene, and drop it with dequeue. loadFromSdcard
 * restores the file's contents into the queue.
 */
package one.realnote.app.http

import one.realnote.app.AppLogger
import one.realnote.app.Scene
import one.realnote.app.Scenes
import one.realnote.app.Util
import java.io.File
import java.io.IOException
import java.util.LinkedList

class SceneUploadQueue {

    private val queue = LinkedList<String>()

    /**
     * Rewrites the whole file on each call; an empty queue writes an empty file, and write errors
     * are only logged. The directory string is joined directly to the file name, so it must end
     * with a separator.
     */
    private fun saveQueue() {
        try {
            val f = File(Scene.getCacheDirectory() + "uploadQueue.txt")
            var data = ""
            for (next in this.queue) {
                data += next + "\n"
            }
            f.writeText(data)
        } catch (e: Exception) {
            AppLogger.getInstance().logWarning("SceneUploadQueue", "Error writing uploadQueue.txt")
        }
    }

    /**
     * Allows duplicates, unlike enqueueScene.
     */
    fun enqueue(guid: String) {
        this.queue.add(guid)
        saveQueue()
    }

    fun enqueueScene(scene: Scene) {
        if (!this.queue.contains(scene.guid)) {
            this.queue.addLast(scene.guid)
            saveQueue()
        }
    }

    fun isQueued(sceneGuid: String): Boolean {
        return this.queue.contains(sceneGuid)
    }

    fun peekScene(): Scene? {
        if (this.queue.isEmpty()) {
            return null
        }
        val guid = this.queue.first
        // Resolves the guid in order: attachable scene, then scene or child, and only if both
        // miss, a new Scene built from the guid.
        var scene = Scenes.getInstance()!!.findAttachableSceneByGuid(guid)
        if (scene == null) {
            scene = Scenes.getInstance()!!.findSceneOrChildByGuid(guid)
        }
        if (scene == null) {
            scene = Scene.createSceneFromGuid(guid)
        }

        return scene
    }

    fun peekGuid(): String? {
        if (this.queue.isEmpty()) {
            return null
        }
        return this.queue.first
    }

    /**
     * Returns the live list, so changes made through it are not saved to the file.
     */
    fun getQueue(): LinkedList<String> {
        return this.queue
    }

    fun isEmpty(): Boolean {
        return this.queue.isEmpty()
    }

    /**
     * Appends to whatever is already queued without removing duplicates, so a second call doubles
     * the entries. A missing file raises an IOException, which is caught.
     */
    fun loadFromSdcard() {
        try {
            File(Scene.getCacheDirectory() + "uploadQueue.txt")
                    .forEachLine { this.queue.addLast(it) }
        } catch (e: IOException) {
            AppLogger.getInstance().logInfo("SceneUploadQueue", "uploadQueue.txt not found")
        }

        AppLogger.getInstance().logInfo("SceneUploadQueue", "loadFromSdcard done")
    }

    /**
     * Changes only memory; the file shows the removal after the next enqueue or dequeue.
     */
    fun remove(guid: String) {
        if (this.queue.contains(guid)) {
            this.queue.remove(guid)
        }
    }

    /**
     * On an empty queue removeFirst throws, and the exception is logged while the file stays
     * untouched.
     */
    fun dequeue() {
        try {
            this.queue.removeFirst()
            saveQueue()
        } catch (e: Exception) {
            Util.getInstance().logException(e)
        }

    }

    companion object {
        @JvmField val instance = SceneUploadQueue()

        fun getInstance(): SceneUploadQueue {
            return instance
        }
    }
}
