/*
 * Keeps a locker controller's state synchronised with a backend over an OkHttp WebSocket. onCreate
 * loads or creates a persistent locker id, builds the client, goes foreground, then binds the AIDL
 * connector; the first successful bind opens the socket. Each socket open sends hello, restarts
 * the 3 s state poll and 10 s heartbeat, and starts the door monitor. Incoming text frames become
 * commands run on worker threads and answered with a "response" event carrying the same id.
 * Failures and closes funnel into one delayed reconnect with growing backoff, which onDestroy
 * blocks through the destroyed flag.
 */
package com.example.lockertest.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.example.lockertest.BackendConfig
import com.example.lockertest.locker.LockerApi
import com.example.lockertest.locker.ZhilaiServiceConnector
import com.example.lockertest.update.AppUpdater
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class LockerService : Service() {

    companion object {
        const val CHANNEL_ID = "locker_service_channel"
    }

    // Handlers
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each loop has its own Handler so removeCallbacksAndMessages(null) can clear poll or
     * heartbeat work without cancelling a pending reconnect on handler, even though all three run
     * on the main thread.
     */
    private val pollHandler = Handler(Looper.getMainLooper())
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    private val pollIntervalMs = 3000L
    private val heartbeatIntervalMs = 10000L
    /**
     * Assigned in startAidlConnection, so onDestroy's unbind relies on onCreate having finished.
     */
    private lateinit var connector: ZhilaiServiceConnector

    // WS + estado
    private var lockerId: String = ""

    private var ws: WebSocket? = null
    @Volatile private var wsClient: OkHttpClient? = null
    /**
     * Guards scheduleReconnect so onFailure and onClosed for the same socket queue only one
     * reconnect.
     */
    @Volatile private var isReconnecting = false
    @Volatile private var destroyed = false

    // Lock para evitar que dos comandos se ejecuten a la vez sin orden correcto
    private val lockerCommandLock = Any()
    /**
     * Serialises checkAndSendStateChange, since the initial read and each poll start separate
     * threads that may overlap given the 400 ms sleep inside.
     */
    private val monitorLock = Any()

    /**
     * Last doors_open and occupied values sent; null until the first read succeeds, so the first
     * read always counts as a change.
     */
    private var lastDoorsJson: String? = null
    private var lastOccupiedJson: String? = null

    /**
     * Wait before the next reconnect attempt; grows by 1.5x per attempt up to 15000 and resets to
     * 2000 when a socket opens.
     */
    @Volatile private var reconnectDelay: Long = 2000L

    /**
     * Lazy so lockerId is already loaded from prefs when DoorMonitor is built; its sender lambda
     * reads ws at send time and so follows reconnects.
     */
    private val doorMonitor by lazy { DoorMonitor(lockerId) { ws?.send(it.toString()) } }

    override fun onCreate() {
        super.onCreate()

        val prefs = getSharedPreferences("locker_cfg", Context.MODE_PRIVATE)
        val savedId = prefs.getString("locker_id", null)
        // The id is generated only once and persisted, so the backend sees the same locker across
        // restarts.
        lockerId = savedId ?: generateRandomLockerId().also {
            prefs.edit().putString("locker_id", it).apply()
        }

        Log.i("LOCKER", "ID: $lockerId")

        createWsClient()
        startForegroundNotification()
        startAidlConnection()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // The close below ends in onClosed, which must not reconnect a destroyed service.
        destroyed = true
        // Clearing all three handlers stops a pending reconnect, poll and heartbeat from running
        // after teardown.
        handler.removeCallbacksAndMessages(null)
        pollHandler.removeCallbacksAndMessages(null)
        heartbeatHandler.removeCallbacksAndMessages(null)
        doorMonitor.stop()
        connector.unbind()
        ws?.close(1000, "Service destroyed")
        ws = null
        wsClient = null
    }

    /**
     * Only ACTION_SEND_LOG is handled; logData must be a JSON object string, and it is wrapped
     * with the locker id and sent only if a socket exists.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            if (intent.action == "com.example.lockertest.ACTION_SEND_LOG") {
                val logDataString = intent.getStringExtra("logData")
                if (logDataString != null) {
                    val finalPayload = JSONObject().apply {
                        put("event", "log")
                        put("locker_id", lockerId)  // <-- ya lo tienes global en el service
                        put("log", JSONObject(logDataString))
                    }

                    Log.d("LockerService", "Enviando log al backend: $finalPayload")

                    ws?.send(finalPayload.toString())
                }
            }
        }
        // With START_STICKY the system may restart the service with a null intent, which the null
        // check above covers.
        return START_STICKY // El servicio se mantiene vivo
    }

    private fun generateRandomLockerId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        // Six characters drawn from 36 symbols, giving ids such as LOCKER-A7K2Q9.
        return "LOCKER-" + (1..6).map { chars.random() }.joinToString("")
    }

    // --------------------------------------------------------------------
    // OkHttp client (resettable si hay DNS roto)
    // --------------------------------------------------------------------
    private fun createWsClient() {
        // A read timeout of 0 disables it, so an idle socket is not dropped by the client;
        // liveness comes from the heartbeat instead.
        wsClient = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
        Log.i("LOCKER", "OkHttpClient creado/reset")
    }

    // --------------------------------------------------------------------
    // AIDL CONNECTION
    // --------------------------------------------------------------------
    private fun startAidlConnection() {
        // onConnected may fire again after the remote side restarts, which is why it only connects
        // when ws is null.
        connector = ZhilaiServiceConnector(
            context = this,
            onConnected = {
                Log.i("LOCKER", "AIDL conectado ✓")
                // After a driver restart the callback runs again; an existing socket is kept.
                if (ws == null) connectWebsocket()
            },
            onDisconnected = {
                Log.e("LOCKER", "AIDL desconectado")
            })
        connector.bind()
    }

    // --------------------------------------------------------------------
    // WEBSOCKET — usando BackendConfig
    // --------------------------------------------------------------------
    private fun connectWebsocket() {
        val wsUrl = BackendConfig.wsUrl(this)

        Log.i("LOCKER", "Conectando WebSocket → $wsUrl")

        // wsClient can be nulled by onFailure on an OkHttp thread, so this falls back to building
        // a fresh client.
        val client = wsClient ?: run {
            createWsClient()
            wsClient!!
        }

        val request = Request.Builder()
            .url(wsUrl)
            .build()

        // Listener callbacks run on OkHttp threads, not the main thread; state shared with
        // handlers is touched from both.
        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i("LOCKER", "WS conectado ✓")
                isReconnecting = false
                reconnectDelay = 2000L

                // Clearing first keeps repeated opens from stacking a second poll or heartbeat
                // loop.
                pollHandler.removeCallbacksAndMessages(null)
                heartbeatHandler.removeCallbacksAndMessages(null)

                sendHello()
                startStateMonitor()
                startHeartbeat()
                doorMonitor.start()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                Log.e("WS_MESSAGE", "MENSAJE WS → $text")
                handleCommand(text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e("LOCKER", "WS error: ${t.javaClass.simpleName} - ${t.message}")
                // A DNS failure drops the client so the reconnect starts from a newly built one.
                if (t is UnknownHostException || (t.message?.contains("Unable to resolve host", true) == true)) {
                    Log.e("LOCKER", "DNS roto → reseteando OkHttpClient")
                    wsClient = null
                }
                scheduleReconnect()
            }

            // OkHttp reports onClosed only once both sides have sent their close frame.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.w("LOCKER", "WS cerrado: $reason")
                scheduleReconnect()
            }
        })
    }

    private fun scheduleReconnect() {
        if (isReconnecting || destroyed) return
        isReconnecting = true

        pollHandler.removeCallbacksAndMessages(null)
        heartbeatHandler.removeCallbacksAndMessages(null)

        // The delay used is the value before this attempt's increase: waits go 2000, 3000, 4500,
        // 6750, 10125, then 15000 once 15187 is capped.
        handler.postDelayed({
            try {
                // cancel discards the old socket without a close handshake; any callback it still
                // raises is absorbed by the isReconnecting check or, after the reset below, may
                // schedule another attempt.
                ws?.cancel()
            } catch (_: Exception) { }

            ws = null
            wsClient = null
            createWsClient()

            connectWebsocket()

            reconnectDelay = (reconnectDelay * 1.5).toLong().coerceAtMost(15000L)
            // Cleared right after connectWebsocket returns, before the new socket's outcome is
            // known, so its onFailure or onClosed can queue the next attempt.
            isReconnecting = false
        }, reconnectDelay)
    }

    // --------------------------------------------------------------------
    // PROTOCOLO WS
    // --------------------------------------------------------------------
    private fun sendHello() {
        val json = JSONObject()
        json.put("event", "hello")
        json.put("locker_id", lockerId)
        ws?.send(json.toString())
    }

    private fun startStateMonitor() {
        Thread {
            checkAndSendStateChange()
        }.start()

        // The first poll runs one interval after the immediate read above and reschedules itself
        // unconditionally, skipping only the read while LockerApi.service is null.
        pollHandler.postDelayed(object : Runnable {
            override fun run() {
                if (LockerApi.service != null) {
                    Thread {
                        checkAndSendStateChange()
                    }.start()
                }
                pollHandler.postDelayed(this, pollIntervalMs)
            }
        }, pollIntervalMs)
    }

    private fun checkAndSendStateChange() {
        synchronized(monitorLock) {
            try {
                // Siempre tomar doors y occupied al mismo tiempo desde el mismo estado físico
                val doors = LockerApi.getDoorsOpenArray("A")

                // Pequeña pausa entre lecturas
                Thread.sleep(400)

                val occ = LockerApi.getOccupiedArray("A")

                // Si cambió algo → enviar estado completo
                if (doors != lastDoorsJson || occ != lastOccupiedJson) {
                    lastDoorsJson = doors
                    lastOccupiedJson = occ

                    val payload = JSONObject()
                    payload.put("event", "state_changed")
                    payload.put("locker_id", lockerId)
                    payload.put("group", "A")
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    payload.put("last_seen", sdf.format(Date()))

                    payload.put("doors_open", doors)
                    payload.put("occupied", occ)

                    ws?.send(payload.toString())
                }

            } catch (e: Exception) {
                // On an error the last values stay as they were, so the next successful read is
                // compared against the previous snapshot.
                Log.e("LOCKER", "State monitor error: ${e.message}")
            }
        }
    }

    // --------------------------------------------------------------------
    // COMMAND HANDLER
    // --------------------------------------------------------------------
    private fun handleCommand(msg: String) {
        // Malformed JSON is dropped with no reply; a missing command becomes "" and is answered as
        // unknown_command.
        val json = try { JSONObject(msg) } catch (_: Exception) { return }
        val cmd = json.optString("command", "")
        val cmdId = json.optString("id", "")

        Thread {
            // Commands run one at a time under this lock, and the reply is sent before the lock is
            // released.
            synchronized(lockerCommandLock) {
                val result = when (cmd) {
                    "open" -> {
                        val boxId = json.optString("box_id", "")
                        // An empty box_id is rejected here without calling LockerApi.
                        if (boxId.isEmpty()) """{"error":"missing_box_id"}""" else LockerApi.openBox(boxId)
                    }

                    "state" -> {
                        // Devolvemos el último estado conocido, o "{}" si aún no hay
                        JSONObject()
                            .put("doors_open", lastDoorsJson ?: "{}")
                            .put("occupied", lastOccupiedJson ?: "{}")
                            .toString()
                    }

                    "update_app" -> {
                        val url = json.optString("url", "")
                        val targetVC = json.optLong("version_code", 0L)
                        val force = json.optBoolean("force", false)
                        handleUpdateApp(url, targetVC, force)
                    }

                    else -> """{"error":"unknown_command"}"""
                }

                sendStructuredResponse(cmd, result, cmdId)
            }
        }.start()
    }

    /** versionCode del APK actualmente instalado, o 0 si no se puede leer. */
    private fun currentVersionCode(): Long {
        return try {
            val pkgInfo = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode is an API 28 call; any exception yields 0, which makes every
            // positive target look newer.
            pkgInfo.longVersionCode
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Inicia la descarga e instalación vía AppUpdater en un thread propio,
     * sin bloquear el handler del comando.
     */
    private fun handleUpdateApp(url: String, targetVersionCode: Long, force: Boolean): String {
        if (url.isEmpty() || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            return """{"error":"missing_or_invalid_url"}"""
        }

        val current = currentVersionCode()
        // Skipped only when not forced and a positive target is not newer: target 5 with current 5
        // returns already_up_to_date, while target 0 or force=true always proceeds.
        if (!force && targetVersionCode > 0 && targetVersionCode <= current) {
            return """{"result":"already_up_to_date","current_version":$current}"""
        }

        // Lanzar descarga en thread propio para no bloquear
        Thread {
            try {
                AppUpdater.downloadAndInstall(this, url)
            } catch (e: Exception) {
                Log.e("APP_UPDATE", "Auto-update falló: ${e.message}")
            }
        }.start()

        // The reply means only that the download thread started; failures inside AppUpdater are
        // just logged and never reported back.
        return """{"result":"update_started","current_version":$current}"""
    }

    private fun sendStructuredResponse(command: String, raw: String, id: String) {
        val json = JSONObject()
        json.put("event", "response")
        json.put("id", id)
        json.put("command", command)
        json.put("locker_id", lockerId)
        // JSON text is embedded as a nested object, for example {"error":"missing_box_id"};
        // anything else is embedded as a plain string.
        val result: Any = try {
            JSONObject(raw)
        } catch (_: Exception) {
            raw
        }

        json.put("result", result)
        ws?.send(json.toString())
    }

    private fun startHeartbeat() {
        // The first heartbeat is sent at once, then every 10 s until a reconnect or onDestroy
        // clears the handler.
        heartbeatHandler.post(object : Runnable {
            override fun run() {
                try {
                    val json = JSONObject()
                    json.put("event", "heartbeat")
                    json.put("locker_id", lockerId)
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    json.put("last_seen", sdf.format(Date()))
                    ws?.send(json.toString())
                } catch (_: Exception) { }
                heartbeatHandler.postDelayed(this, heartbeatIntervalMs)
            }
        })
    }

    // --------------------------------------------------------------------
    // FOREGROUND SERVICE NOTIFICATION
    // --------------------------------------------------------------------
    private fun startForegroundNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Locker Middleware",
            NotificationManager.IMPORTANCE_LOW
        )
        nm.createNotificationChannel(channel)

        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Locker conectado")
            .setContentText("Middleware funcionando…")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .build()

        // The notification id must be nonzero; going foreground keeps the service from being
        // stopped as a background service.
        startForeground(1, notification)
    }
}
