/*
 * Plays everything outside the app under Robolectric. A MockWebServer acts as the backend: it
 * upgrades "/ws" to a WebSocket whose JSON messages are queued, and records any other request
 * before answering it with servedBody. The driver's binder is registered for bindService, cameras
 * are added to CameraManager, and LockerService instances are created and tracked. Construction
 * starts the server and stores its URL as backend_url, so a Host must exist before the app reads
 * that setting. close destroys the services, then the socket, then the server.
 */
package com.example.lockertest

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import com.example.lockertest.locker.ZhilaiServiceConnector
import com.example.lockertest.service.LockerService
import com.zhilai.commondriver.service.MainService
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLooper

/**
 * Plays Android's and the outside world's part for the kiosk under Robolectric: the backend
 * (MockWebServer), the driver service behind bindService, the camera, started services.
 */
class Host : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    val server = MockWebServer()
    /** Messages the backend received on the WebSocket. */
    val messages = LinkedBlockingQueue<JSONObject>()
    /**
     * Keeps every message for counting, while messages is drained by next.
     */
    val received = CopyOnWriteArrayList<JSONObject>()
    /** Plain HTTP requests (photo uploads, APK downloads). */
    val requests = LinkedBlockingQueue<RecordedRequest>()
    /**
     * Written on the server's WebSocket thread when the app connects and read on the test thread.
     * It stays null until the app connects.
     */
    @Volatile var socket: WebSocket? = null
    /**
     * Each request gets a clone, so the buffer is never consumed and every request receives the
     * same bytes.
     */
    val servedBody = Buffer()
    val driver: MainService.Driver

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/ws") return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
                    override fun onMessage(webSocket: WebSocket, text: String) { JSONObject(text).let { messages.add(it); received.add(it) } }
                    // The backend answers a close from the app with a normal close of its own,
                    // which lets the socket finish closing.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                })
                requests.add(request)
                return MockResponse().setBody(servedBody.clone())
            }
        }
        server.start()
        // commit, not apply, so the URL is stored before any activity or service reads it. The
        // trailing slash of server.url("/") is trimmed by BackendConfig.
        app.getSharedPreferences("locker_cfg", Context.MODE_PRIVATE).edit()
            .putString("backend_url", server.url("/").toString()).commit()
        // The binder comes from onBind on a created MainService. The cast fails unless it is a
        // MainService.Driver.
        val binder = Robolectric.buildService(MainService::class.java).create().get().onBind(Intent())
        driver = binder as MainService.Driver
        // From here on, any bindService call to this component receives that binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.zhilai.commondriver", "com.zhilai.commondriver.service.MainService"), binder)
    }

    /** Binds the driver through the app's own connector, as LockerService does. */
    fun bindDriver() {
        ZhilaiServiceConnector(app).bind()
        // Runs the main looper so onServiceConnected is delivered before the caller continues.
        ShadowLooper.idleMainLooper()
        shadowOf(app).clearStartedServices() // Robolectric records the bindService as started
    }

    fun addCamera(id: String) {
        val cameras = app.getSystemService(CameraManager::class.java)
        // Adding only absent ids lets several launches in one test register the same camera
        // without duplicates.
        if (id !in cameras.cameraIdList) shadowOf(cameras).addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics())
    }

    /**
     * Kept so that close can destroy every service this Host created.
     */
    private val services = mutableListOf<ServiceController<LockerService>>()

    /** Creates LockerService as Android does for startService, by default for the last one asked for. */
    fun startService(intent: Intent? = shadowOf(app).nextStartedService): LockerService =
        Robolectric.buildService(LockerService::class.java, intent).create().also { services.add(it) }
            .startCommand(0, 1).get()

    /** The next backend message with this event, running the main looper meanwhile. */
    fun next(event: String): JSONObject {
        // Non-matching messages are discarded as they are polled. When the queue runs dry the
        // inner loop breaks, and waitFor runs the looper before looking again. For example, with
        // [heartbeat, hello] queued, next("hello") drops the heartbeat and returns the hello.
        var found: JSONObject? = null
        waitFor {
            while (found == null) found = (messages.poll() ?: break).takeIf { it.optString("event") == event }
            found != null
        }
        return found!!
    }

    override fun close() {
        services.forEach { it.destroy() }
        socket?.close(1000, null)
        server.shutdown()
    }

    companion object {
        /** Runs the main looper in 100 ms steps of its clock until the condition holds, for 20 s at most. */
        fun waitFor(condition: () -> Boolean) {
            // The deadline uses wall-clock time, not the looper clock that each step moves forward
            // by 100 ms.
            val end = System.currentTimeMillis() + 20_000
            while (!condition()) {
                if (System.currentTimeMillis() > end) fail("Condición no cumplida en 20 s")
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                // The short real sleep gives work on other threads, such as OkHttp's, time to run
                // between steps.
                Thread.sleep(10)
            }
        }
    }
}
