/*
 * Keeps a single Socket.IO connection to the notes server in shared state: the socket, a connected
 * flag, the room the server assigned, and the last position that was sent. openSocket creates the
 * socket and registers listeners for each server event. getOrOpenSocket lazily opens or reconnects
 * it, so every emit method can be called at any time. When the connect event arrives, the current
 * location is pushed. Incoming room, chat and note events are parsed from the first JSONObject
 * argument and passed on to Scenes, SceneManager or RealnoteManager, but only while
 * Global.isConnected is false. Outgoing payloads carry coordinates rounded to six decimals and
 * include the room once it is known.
 */
package one.realnote.app

import android.location.Location
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import one.realnote.app.ReactNativeInterface.RealnoteManager
import one.realnote.app.network.ServerConfig
import org.joda.time.DateTime
import org.json.JSONObject

// SocketIoClient
//
// manages connection to server and sending of current position to server
object SocketIoClient {
    /**
     * Null before openSocket assigns it and after closeSocket clears it. A null here makes the
     * next getOrOpenSocket build a new socket.
     */
    private var socket: Socket? = null
    /**
     * Becomes true only when a position is emitted while room is known. From then on,
     * emitMoveToPosition applies its 20 m distance check.
     */
    private var hasSentLocation: Boolean = false
    /**
     * The last position that passed the distance check and was emitted. Positions that are skipped
     * do not replace it.
     */
    private var lastLocation: Location? = null
    /**
     * Set by ConnectListener and cleared by DisconnectListener. While it is false, every
     * getOrOpenSocket call calls connect() again on the existing socket.
     */
    private var connected: Boolean = false
    /**
     * Filled from the onEnterRoom payload. The chat, delete and update payloads include it only
     * when it is non-null.
     */
    private var room: String? = null

    /**
     * Runs on every connect event. It emits the current position for Global.userId, then asks
     * Scenes to detach its attached scenes, skipping this if there is no Scenes instance.
     */
    private fun sendCurrentLocation() {
        emitMoveToPosition(LocationService.getInstance().getLocation() , Global.userId)
        Scenes.getInstance()?.detachAttachedScenes()
    }

    /**
     * If openSocket fails, its exception is logged and this.socket stays null, so this returns
     * null. Callers using ?.apply then silently skip their emit.
     */
    private fun getOrOpenSocket(): Socket? {
        // Local copy so the nullable var property can be smart-cast after the null check.
        val socket = socket
        if (socket != null) {
            // connect() can run many times before the connect event flips the flag, because each
            // call made during that window repeats it.
            if (!connected) {
                socket.connect()
            }
            return socket
        } else {
            // openSocket assigns the property before it calls back into this method. Without that,
            // the calls it makes here would recurse into openSocket.
            openSocket()
            return this.socket
        }
    }

    /**
     * Sets connected before sending the location, so the getOrOpenSocket call inside
     * sendCurrentLocation does not call connect() again.
     */
    object ConnectListener : Emitter.Listener {
        override fun call(vararg args: Any) {
            AppLogger.logInfo("SocketIoClient", "connected")
            connected = true

            // now send current location to server
            sendCurrentLocation()
        }
    }

    object DisconnectListener : Emitter.Listener {
        override fun call(vararg args: Any) {
            connected = false
        }
    }

    /**
     * This listener and the two below only log a warning. They leave connected and socket
     * unchanged.
     */
    object ErrorListener : Emitter.Listener {
        override fun call(vararg args: Any) {
            AppLogger.logWarning("SocketIoClient", "ERROR")
        }
    }

    object ConnectTimeoutListener : Emitter.Listener {
        override fun call(vararg args: Any) {
            AppLogger.logWarning("SocketIoClient", "CONNECT_TIMEOUT")
        }
    }

    object ReconnectFailedListener : Emitter.Listener {
        override fun call(vararg args: Any) {
            AppLogger.logWarning("SocketIoClient", "RECONNECT_FAILED")
        }
    }

    object EnterRoomListener : Emitter.Listener {
        override fun call(vararg args: Any) {
            // These server events are handled only while Global.isConnected() returns false;
            // otherwise they are dropped silently.
            if (!Global.isConnected) {
                try {
                    // A first argument that is not a JSONObject throws ClassCastException, which
                    // the catch logs.
                    val obj = args[0] as JSONObject
                    // room is stored before numberOfUsers is read, so a payload without
                    // numberOfUsers still sets the room but is logged as an exception.
                    room = obj.getString("room")
                    val numberOfUsers = obj.getInt("numberOfUsers")
                    AppLogger.logInfo("SocketIoClient", "onEnterRoom " + room + " #Users " + numberOfUsers)
                } catch (ex: Exception) {
                    Util.logException(ex)
                }
            }
        }
    }

    object ChatLocalListener : Emitter.Listener {
        override fun call(vararg args: Any) {
            if (!Global.isConnected) {
                try {
                    // Every string field is read before the toast. A payload missing latitude,
                    // longitude or timestamp still shows the toast, then throws before the React
                    // Native event is sent.
                    val obj = args[0] as JSONObject
                    val userId = obj.getString("userId")
                    val userName = obj.getString("userName")
                    val text = obj.getString("text")
                    AppLogger.logInfo("SocketIoClient", "onChatLocal " + userName + ": " + text)
                    val shortMsg = "$userName : $text"
                    RealnoteManager.getInstance()?.sendNewToastEvent("chatMsgReceived", shortMsg, "long")
                    RealnoteManager.getInstance()?.sendEvent_receivedChatLocalMessage(userId, userName, text, obj.getDouble("latitude"), obj.getDouble("longitude"), obj.getString("timestamp"))
                } catch (ex: Exception) {
                    Util.logException(ex)
                }
            }
        }
    }

    object AttachedUpdatedListener : Emitter.Listener {
        override fun call(vararg args: Any) {
            // The cast runs before handleAttachedUpdated's try block, so a bad argument is not
            // caught by that handler.
            handleAttachedUpdated(args[0] as JSONObject)
        }
    }

    object SharedUpdatedListener : Emitter.Listener {
        override fun call(vararg args: Any) {
            handleSharedUpdated(args[0] as JSONObject)
        }
    }

    object NoteUpdatedListener : Emitter.Listener {
        override fun call(vararg args: Any) {
            if (!Global.isConnected) {
                try {
                    AppLogger.logInfo("SocketIoClient", "onNoteUpdated")

                    val data = args[0] as JSONObject
                    val guid = data.getString("guid")
                    val lastModified = data.optString("lastModified", "")
                    // Parses the ISO timestamp into epoch milliseconds. These are passed on as the
                    // version to download.
                    val millis = DateTime(lastModified).millis
                    // Looked up before the asynchronous download, so the message reports whether
                    // the note was known before this update.
                    val existingScene = Scenes.getInstance()!!.findAttachableSceneByGuid(guid)

                    var msg = ""
                    // The listener returns right away. The download, scene refresh and toast run
                    // in this block through KotlinUtils.asyncWithoutResult, and msg is only built
                    // inside it.
                    KotlinUtils.asyncWithoutResult(3) {
                        val scene = SceneManager.getInstance().downloadSceneAndRecalcDetections(guid, millis, true)
                        if (scene != null) {
                            Scenes.getInstance()!!.onSceneChanged(scene)
                        }
                        if (existingScene != null) {
                            AppLogger.logInfo("SocketIoClient", "onNoteUpdated: existing scene: " + guid)
                            MainActivity.getInstance()?.let { msg = it.getString(R.string.existing_note) }
                        } else {
                            AppLogger.logInfo("SocketIoClient", "onNoteUpdated: new scene: " + guid)
                            MainActivity.getInstance()?.let { msg = it.getString(R.string.new_note)}
                        }
                        if (scene != null) {
                            val distance = scene.distanceToLocation(null)
                            // The distance is truncated, not rounded: 12.9 becomes 12 in the
                            // message.
                            MainActivity.getInstance()?.let { msg += it.getString(R.string.in_meters, distance.toInt()) }
                        } else {
                            // This replaces the whole prefix built above, so a failed download
                            // shows only this text.
                            msg = "download new or modified note nearby failed"
                        }

                        // The toast is sent with type "error" for both the success and failure
                        // messages.
                        RealnoteManager.getInstance()?.sendNewToastEvent("error", msg, "long")
                    }
                } catch (ex: Exception) {
                    Util.logException(ex)
                }
            }
        }
    }

    object NoteDeletedListener : Emitter.Listener {
        override fun call(vararg args: Any) {
            if (!Global.isConnected) {
                try {
                    val data = args[0] as JSONObject
                    val guid = data.getString("guid")
                    AppLogger.logInfo("SocketIoClient", "onNoteDeleted: $data")

                    // Only the guid is used. Removing the note is left to SceneManager.
                    SceneManager.getInstance().onAttachedSceneDeleted(guid)
                } catch (ex: Exception) {
                    Util.logException(ex)
                }
            }
        }
    }

    private fun handleAttachedUpdated(data: JSONObject) {
        if (!Global.isConnected) {
            try {
                AppLogger.logInfo("SocketIoClient", "onAttachedUpdated")

                // If masterSceneGuid is missing, the lookup is made with the default. When no
                // scene matches, the ?. call skips the update.
                val masterSceneGuid = data.optString("masterSceneGuid", "")
                val slaveGuid = data.getString("guid")
                val dateLastModified = data.getString("lastModified")
                val millis = DateTime(dateLastModified).millis
                // truncate to whole seconds
                val seconds = millis / 1000L
                // Example: 1700000123456 ms becomes 1700000123 s, then 1700000123000 ms, so
                // sub-second precision is dropped before the comparison in updateFromSocketIO.
                val nMillis = seconds * 1000L

                // If there is no Scenes instance, !! throws and the catch logs it. The shared
                // handler below uses ?. instead and skips silently.
                val scene = Scenes.getInstance()!!.findAttachableSceneByGuid(masterSceneGuid)
                scene?.updateFromSocketIO(slaveGuid, nMillis, data)
            } catch (ex: Exception) {
                Util.logException(ex)
            }
        }
    }

    private fun handleSharedUpdated(data: JSONObject) {
        if (!Global.isConnected) {
            try {
                AppLogger.logInfo("SocketIoClient", "onSharedUpdated")

                val masterSceneGuid = data.optString("masterSceneGuid", "")
                val userId = data.optString("userId", "")
                // userId falls back to the optString default when it is absent. The value is still
                // passed to onUserObservesMe.
                AppLogger.logInfo("SocketIoClient", "user " + userId + " observes Note: " + masterSceneGuid)

                val scene = Scenes.getInstance()?.findAttachableSceneByGuid(masterSceneGuid)
                scene?.onUserObservesMe(userId)
            } catch (ex: Exception) {
                Util.logException(ex)
            }
        }
    }

    fun closeSocket() {
        try {
            // Runs in this order: disconnect the transport, remove all listeners with off(),
            // close, then drop the reference. After that, the next getOrOpenSocket or openSocket
            // re-registers listeners on a fresh socket.
            socket?.let {
                AppLogger.logInfo("SocketIoClient", "Socket closed")
                it.disconnect()
                it.off()
                it.close()
                socket = null
            }
        } catch (ex: Exception) {
            Util.logException(ex)
        }
    }

    /**
     * The coordinates are rounded to 6 decimals through Util.roundToFloat. The room is added only
     * once onEnterRoom has set it.
     */
    fun emitChatLocal(latitude: Double, longitude: Double, userId: String, userName: String, text: String, timestamp: String) {
        try {
            getOrOpenSocket()?.apply {
                val roundedLat = Util.roundToFloat(latitude, 6)
                val roundedLng = Util.roundToFloat(longitude, 6)
                val obj = JSONObject()
                room?.let { obj.put("room", it) }
                obj.put("latitude", roundedLat)
                obj.put("longitude", roundedLng)
                obj.put("userId", userId)
                obj.put("userName", userName)
                obj.put("text", text)
                obj.put("timestamp", timestamp)
                AppLogger.logInfo("SocketIoClient", "chatLocal: $obj")
                emit("chatLocal", obj)
            }
        } catch (ex: Exception) {
            Util.logException(ex)
        }
    }

    fun emitDeleteNote(latitude: Double, longitude: Double, sceneGuid: String, masterSceneGuid: String?) {
        try {
            getOrOpenSocket()?.apply {
                val roundedLat = Util.roundToFloat(latitude, 6)
                val roundedLng = Util.roundToFloat(longitude, 6)
                val obj = JSONObject()
                room?.let { obj.put("room", it) }
                obj.put("latitude", roundedLat)
                obj.put("longitude", roundedLng)
                obj.put("guid", sceneGuid)
                masterSceneGuid?.let { obj.put("masterSceneGuid", it) }
                AppLogger.logInfo("SocketIoClient", "emitDeleteNote: $obj")

                // The ack is only logged. A reply other than "received" and a missing reply both
                // pass without action or retry.
                emit("deleteNote", obj, object : Ack {
                    override fun call (vararg args: Any?) {
                        AppLogger.logInfo("SocketIoClient", "Answer from emit in emitDeleteNote")
                        if (args[0] != null && args[0] == "received") {
                            AppLogger.logInfo("SocketIoClient", "Sending socket update was successful!")
                        }
                    }
                });
            }
        } catch (ex: Exception) {
            Util.logException(ex)
        }
    }

    /**
     * Throttles position updates. Example: after a send with a known room, a move of 15 m is
     * skipped and lastLocation stays the same. Small moves therefore add up until the device is 20
     * m from the last sent point.
     */
    fun emitMoveToPosition(location: Location, userId: String?) {
        try {
            // The socket is opened or reconnected even when the distance check ends up skipping
            // the emit.
            val s = getOrOpenSocket()
            val latitude = location.latitude
            val longitude = location.longitude
            var diff: Boolean
            if (lastLocation != null && hasSentLocation) {
                val distanceTo = lastLocation!!.distanceTo(location)
                diff = distanceTo >= 20
            } else {
                diff = true
            }
            if (s != null && diff) {
                lastLocation = location
                // Until a room is known, hasSentLocation stays false, so every call is emitted
                // regardless of distance.
                if (room != null) {
                    hasSentLocation = true
                }

                val roundedLat = Util.roundToFloat(latitude, 6)
                val roundedLng = Util.roundToFloat(longitude, 6)
                val obj = JSONObject()
                obj.put("room", room)
                obj.put("latitude", roundedLat)
                obj.put("longitude", roundedLng)
                // A null userId is sent as an empty string, so the key is always present.
                if (userId != null) {
                    obj.put("userId", userId)
                } else {
                    obj.put("userId", "")
                }
                AppLogger.logInfo("SocketIoClient", "emitMoveToPosition: $obj")

                s?.emit("moveToPosition", obj, object : Ack {
                    override fun call (vararg args: Any?) {
                        AppLogger.logInfo("SocketIoClient", "Answer from emit in emitMoveToPosition")
                        if (args[0] != null && args[0] == "received") {
                            AppLogger.logInfo("SocketIoClient", "Sending socket update was successful!")
                        }
                    }
                });
        }
        } catch (ex: Exception) {
            Util.logException(ex)
        }
    }

    /**
     * Carries no room or coordinates, only the shared note guid and Global.userId.
     */
    fun emitObserveSharedNote(sharedNoteGuid: String) {
        try {
            getOrOpenSocket()?.apply {
                val obj = JSONObject()
                obj.put("sharedGuid", sharedNoteGuid)
                obj.put("userId", Global.userId)
                AppLogger.logInfo("SocketIoClient", "emitObserveSharedNote: " + obj)
                emit("observeSharedNote", obj, object : Ack {
                    override fun call(vararg args: Any?) {
                        AppLogger.logInfo("SocketIoClient", "Answer from emit in emitObserveSharedNote")
                        if (args[0] != null && args[0] == "received") {
                            AppLogger.logInfo("SocketIoClient", "Sending socket update was successful!")
                        }
                    }
                })
            }
        } catch (ex: Exception) {
            Util.logException(ex)
        }
    }

    /**
     * Both pose objects write their fields into the same JSONObject. The relative pose goes under
     * the "relativePose" name, and userRotation is added only when it is non-null.
     */
    fun emitUpdateNote(latitude: Double, longitude: Double, sceneGuid: String, masterSceneGuid: String?, dateLastModified: String, mappedPose: AnchorHolder, modelRelativePose: AnchorPose, userScale: Float, userRotation: Float?) {
        try {
            getOrOpenSocket()?.apply {
                val roundedLat = Util.roundToFloat(latitude, 6)
                val roundedLng = Util.roundToFloat(longitude, 6)
                val obj = JSONObject()
                room?.let { obj.put("room", it) }
                obj.put("userScale", userScale)
                userRotation?.let { obj.put("userRotation", it) }
                mappedPose.writeJson(obj)
                modelRelativePose.writeToJson(obj, "relativePose")
                obj.put("latitude", roundedLat)
                obj.put("longitude", roundedLng)
                obj.put("guid", sceneGuid)
                masterSceneGuid?.let { obj.put("masterSceneGuid", it) }
                obj.put("lastModified", dateLastModified)
                AppLogger.logInfo("SocketIoClient", "emitUpdateNote: " + obj)

                emit("updateNote", obj, object : Ack {
                    override fun call(vararg args: Any?) {
                        AppLogger.logInfo("SocketIoClient", "Answer from emit in emitUpdateNote")
                        if (args[0] != null && args[0] == "received") {
                            AppLogger.logInfo("SocketIoClient", "Sending socket update was successful!")
                        }
                    }
                })
            }
        } catch (ex: Exception) {
            Util.logException(ex)
        }
    }

    fun disconnect() {
        closeSocket()
    }

    /**
     * Builds a new socket with freshly registered listeners. The room and location throttle state
     * are kept.
     */
    fun reconnect() {
        closeSocket()
        openSocket()
    }

    fun openSocket() {
        try {
            AppLogger.logInfo("SocketIoClient", "open " + getServerUrl())
            // Must be assigned before the getOrOpenSocket calls below. Otherwise they would find a
            // null socket and call openSocket again.
            socket = IO.socket(getServerUrl())
            // Each call returns the socket just assigned. While connected is false, it also runs
            // connect() on it before the listener is added.
            getOrOpenSocket()!!.on("connect", ConnectListener)
            getOrOpenSocket()!!.on("disconnect", DisconnectListener)
            getOrOpenSocket()!!.on("error", ErrorListener)
            getOrOpenSocket()!!.on("connect_timeout", ConnectTimeoutListener)
            getOrOpenSocket()!!.on("reconnect_failed", ReconnectFailedListener)
            getOrOpenSocket()!!.on("onAttachedUpdated", AttachedUpdatedListener)
            getOrOpenSocket()!!.on("onObserveSharedNote", SharedUpdatedListener)
            getOrOpenSocket()!!.on("onNoteUpdated", NoteUpdatedListener)
            getOrOpenSocket()!!.on("onNoteDeleted", NoteDeletedListener)
            getOrOpenSocket()!!.on("onEnterRoom", EnterRoomListener)
            getOrOpenSocket()!!.on("onChatLocal", ChatLocalListener)
            AppLogger.logInfo("SocketIoClient", "try to connected to " + getServerUrl())
            // This call comes after all listeners are on, so a connect event that arrives from
            // here is handled by ConnectListener.
            getOrOpenSocket()!!.connect()
        } catch (ex: Exception) {
            Util.logException(ex)
        }
    }

    fun getServerUrl(): String {
        // Passes a fixed fallback URL to ServerConfig. The address actually used is whatever
        // getSocketUrl returns.
        return ServerConfig.instance.getSocketUrl("https://notes-server.example")
    }
}
