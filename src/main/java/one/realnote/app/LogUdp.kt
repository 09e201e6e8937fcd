/*
 * Sends log text as UDP datagrams to a host taken from ServerConfig, and listens on port 2223 for
 * control commands. startup runs initBroadcast once in the background. initBroadcast needs Wi‑Fi
 * connection info; it sets the destination, queues a "@startup" message with the device's
 * manufacturer and model, and starts the receiver thread. queueMessage keeps at most one send in
 * flight and folds messages that arrive meanwhile into a single newline-joined datagram. The
 * receiver can change the destination with "@connect" or set the logger filter with "@filter".
 */
package one.realnote.app

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import one.realnote.app.network.ServerConfig

object LogUdp {

    private var started = false

    private var address: InetAddress? = null

    /**
     * Destination port for outgoing datagrams. sendPacket also binds its local socket to 2222.
     */
    private var port = 2222

    /**
     * Text queued while a send is in flight. It is prepended to the next datagram and cleared
     * after each send attempt.
     */
    private var pendingMessage: String? = null

    private var sendPending = false

    private var startupPending = false


    // Listens for "@connect <host>" and "@filter <text>" commands
    private object ReceiverLoop: Runnable {
        /**
         * If the socket cannot be created, the thread ends. Errors on a single packet are logged
         * and the loop keeps receiving.
         */
        override fun run() {
            try {
                val sock = DatagramSocket(2223)
                while(true) {
                    // Each packet is read into a fresh 1500-byte buffer, so longer datagrams are
                    // cut short.
                    val buf = ByteArray(1500)
                    try {
                        val p = DatagramPacket(buf, buf.size)
                        sock.receive(p)
                        val txt = String(buf, 0, p.length, Charsets.UTF_8)

                        if (txt.startsWith("@connect")) {
                            val split = txt.split(" ")
                            if (split.size >= 2) {
                                address = InetAddress.getByName(split[1])
                                setConnected(true)
                            }
                        }
                        if (txt.startsWith("@filter ")) {
                            AppLogger.instance.setLogFilter(txt.substring("@filter ".length))
                        }
                    }
                    catch (ex: Exception) {
                        if (ex.message != null)
                            Log.v("LogUDP", ex.message!!)
                    }
                }
            }
            catch (ex: Exception) {
                if (ex.message != null)
                    Log.v("LogUDP", ex.message!!)
            }
        }
    }

    /**
     * The first call schedules an async send, and calls made before that send runs only append to
     * pendingMessage. For example, "a" followed by "b" before the send runs gives one datagram,
     * "b\na".
     */
    private fun queueMessage(message: String) {
        if (sendPending == false) {
            sendPending = true
            KotlinUtils.asyncWithoutResult(1, {

                try {
                    // initBroadcast runs first so that the destination is set before the first
                    // send. Without an address the message is dropped.
                    initBroadcast()

                    val addr = address
                    if (addr != null) {
                        val m = if (pendingMessage != null) {
                            pendingMessage + "\n" + message
                        } else
                            message
                        sendPacket(addr, port, m)
                    }
                }
                catch (ex: Exception) {
                }
                pendingMessage = null
                sendPending = false
            })
        } else {
            val p = pendingMessage
            if (p == null)
                pendingMessage = message
            else
                pendingMessage = p + "\n" + message
        }
    }

    private fun sendPacket(address: InetAddress, port: Int, message: String) {
        var sock: DatagramSocket? = null
        try {
            // A new socket is opened and closed for each datagram.
            sock = DatagramSocket(2222)
            val buf = message.toByteArray()
            sock.send(DatagramPacket(buf, buf.size, address, port))
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
        finally {
            sock?.close()
        }
    }

    /**
     * Returns at once after a successful start. A second call while a start is pending schedules
     * nothing.
     */
    fun startup(context: Context?) {
        if (started)
            return
        if (startupPending == false) {
            startupPending = true
            KotlinUtils.asyncWithoutResult(1, {
                initBroadcast(context)
                startupPending = false
            })
        }
    }

    private fun sendStartupMessage(firstAddrSegment: String) {
        val msg = "@startup " + firstAddrSegment + ";" + Build.MANUFACTURER + ";" + Build.MODEL
        queueMessage(msg)
    }

    private fun initBroadcast(context: Context? = null) {
        if (started)
            return

        try {
            // Without a context, the MainActivity instance is used. A missing Wi‑Fi service or
            // missing connection info leaves started false, so a later call tries again.
            val ctx = context ?: MainActivity.getInstance()
            val wm = ctx?.getSystemService(Context.WIFI_SERVICE) as WifiManager?

            val ip = wm?.connectionInfo?.ipAddress
            if (ip != null) {
                // the destination comes from a setting (this machine unless set), never the subnet broadcast
                address = InetAddress.getByName(ServerConfig.instance.getLogUdpHost())

                // Takes the top 8 bits of the integer address: ip 0x0A01A8C0 gives 0x0A, so
                // "@startup 10;…" is sent.
                val pingIp = (ip shr 24) and 0xFF

                sendStartupMessage(pingIp.toString())
                startReceiver()
                started = true
            } else {
                Log.e("LogUDP", "Wifi manager not avaible")
            }

        }
        catch (ex: Exception) {
            Log.e("LogUDP", "Error in init: ", ex)
        }
    }

    private fun startReceiver() {
        Thread(ReceiverLoop).start()
    }

    private fun setConnected(isConnected: Boolean) {
    }
}
