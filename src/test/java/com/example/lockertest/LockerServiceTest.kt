/*
 * Tests LockerService against Host's backend. The service connects over WebSocket, greets with
 * hello, and reports state, per-box changes and heartbeats. It also answers backend commands with
 * response events, relays logs, installs updates and reconnects. Each test starts the service with
 * a null intent and reads events through Host.next, which discards events of other kinds.
 */
package com.example.lockertest

import android.content.Context
import android.content.Intent
import com.example.lockertest.locker.LockerApi
import com.example.lockertest.service.LockerService
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LockerServiceTest {
    private val host = Host()
    /**
     * The same preferences BackendConfig reads. The service also keeps its locker_id here.
     */
    private val prefs = host.app.getSharedPreferences("locker_cfg", Context.MODE_PRIVATE)

    @After
    fun tearDown() = host.close()

    /**
     * host.socket exists only after the service has connected, so callers first wait for an event
     * such as hello.
     */
    private fun command(json: String): JSONObject {
        host.socket!!.send(json)
        return host.next("response")
    }

    @Test
    fun connectsAndReportsStateAndHeartbeat() {
        host.startService(null)
        val id = prefs.getString("locker_id", null)!!
        // On first start an id of "LOCKER-" plus six capitals or digits is generated and saved.
        assertTrue(id.matches(Regex("LOCKER-[A-Z0-9]{6}")))
        assertEquals(id, host.next("hello").getString("locker_id"))
        // Nothing is occupied at first, so the first report's array begins with falses.
        assertTrue(host.next("state_changed").getString("occupied").contains("[false,false"))

        host.driver.setOccupied("A01", true)
        // Marking A01 occupied triggers a fresh report whose array starts [true,false.
        assertTrue(host.next("state_changed").getString("occupied").contains("[true,false"))
        // Two heartbeats later only two state reports have arrived, so unchanged state is not sent
        // again.
        host.next("heartbeat")
        host.next("heartbeat")
        assertEquals(2, host.received.count { it.getString("event") == "state_changed" })
    }

    @Test
    fun answersRemoteCommands() {
        host.startService(null)
        host.next("state_changed")
        // The response echoes id and command, adds the locker id, and nests the driver's reply
        // under result.
        val open = command("""{"command":"open","box_id":"A03","id":"7"}""")
        assertEquals("7", open.getString("id"))
        assertEquals("open", open.getString("command"))
        assertEquals(prefs.getString("locker_id", null), open.getString("locker_id"))
        assertEquals(0, open.getJSONObject("result").getInt("result_code"))
        // A03 is index 2 of the driver's opened flags.
        assertTrue(host.driver.opened[2])

        val state = command("""{"command":"state","id":"8"}""").getJSONObject("result")
        assertTrue(state.getString("doors_open").contains("opened_array"))
        // An unknown command and an open without box_id both get an error field in result.
        assertEquals("unknown_command", command("""{"command":"bailar","id":"9"}""").getJSONObject("result").getString("error"))
        assertEquals("missing_box_id", command("""{"command":"open","id":"10"}""").getJSONObject("result").getString("error"))
    }

    @Test
    fun updateCommandChecksAndInstalls() {
        host.startService(null)
        host.next("hello")
        // The fields text is spliced right after "id", so it must begin with a comma.
        fun update(fields: String) = command("""{"command":"update_app","id":"1"$fields}""").getJSONObject("result")
        // A non-HTTP URL is refused before any download.
        assertEquals("missing_or_invalid_url", update(",\"url\":\"ftp://x/app.apk\"").getString("error"))
        val url = host.server.url("/app.apk")
        // version_code 1 gets already_up_to_date with no download, while 2 below starts one.
        assertEquals("already_up_to_date", update(""","url":"$url","version_code":1""").getString("result"))

        val apk = ByteArray(2048) { it.toByte() }
        // 2048 bytes counting up and wrapping every 256 become the body served for /app.apk.
        host.servedBody.write(apk)
        assertEquals("update_started", update(""","url":"$url","version_code":2""").getString("result"))
        // Waits until a broadcast with the update-status action has been recorded.
        Host.waitFor { shadowOf(host.app).broadcastIntents.any { it.action == "com.example.lockertest.UPDATE_STATUS" } }
        assertEquals("/app.apk", host.requests.poll()!!.path)
        // The cached file matches the served bytes exactly.
        assertArrayEquals(apk, File(host.app.cacheDir, "update.apk").readBytes())
    }

    @Test
    fun relaysLogsWithTheKeptLockerId() {
        // A stored locker_id is used as it is, and no new one is generated.
        prefs.edit().putString("locker_id", "LOCKER-KEPT01").commit()
        val service = host.startService(null)
        host.next("hello")
        val log = JSONObject().put("role", "Correo").put("lockerId", "A09")
        // Delivered straight to onStartCommand, as for a startService call, with start id 2.
        service.onStartCommand(Intent(host.app, LockerService::class.java)
            .setAction("com.example.lockertest.ACTION_SEND_LOG").putExtra("logData", log.toString()), 0, 2)
        val event = host.next("log")
        assertEquals("LOCKER-KEPT01", event.getString("locker_id"))
        // The log object arrives unchanged under "log", next to the kept id.
        assertEquals(log.toString(), event.getJSONObject("log").toString())
    }

    @Test
    fun reconnectsAfterAFailureAndWhenTheBackendCloses() {
        val backendUrl = prefs.getString("backend_url", null)
        // The first attempt goes to an address where connecting fails, which the service logs as
        // "WS error".
        prefs.edit().putString("backend_url", "http://localhost:1").commit()
        host.startService(null)
        Host.waitFor { ShadowLog.getLogsForTag("LOCKER").any { it.msg.startsWith("WS error") } }
        // BackendConfig reads the preferences on every call, so the retry uses the restored URL.
        prefs.edit().putString("backend_url", backendUrl).commit()
        host.next("hello")
        // A close from the backend side must also lead to a new connection and another hello.
        host.socket!!.close(1000, "adiós")
        host.next("hello")
    }

    @Test
    fun keepsOneSocketAndNoneAfterDestroy() {
        val service = host.startService(null)
        host.next("hello")
        // The driver's process restarts while the socket is open.
        shadowOf(host.app).boundServiceConnections.single().onServiceConnected(null, host.driver)
        // The "WS cerrado" log confirms the socket closed on destroy.
        service.onDestroy()
        Host.waitFor { ShadowLog.getLogsForTag("LOCKER").any { it.msg.startsWith("WS cerrado") } }
        // Five more seconds give any scheduled reconnect time to fire. Exactly one "Conectando
        // WebSocket" log means none did.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(1, ShadowLog.getLogsForTag("LOCKER").count { it.msg.startsWith("Conectando WebSocket") })
    }

    @Test
    fun reportsPerBoxChanges() {
        host.startService(null)
        host.next("state_changed")
        // Because next discards other events, this also requires door_opened to arrive before
        // occupied_changed, and door_closed after both.
        LockerApi.openBox("A05")
        host.driver.setOccupied("A05", true)
        assertEquals("A05", host.next("door_opened").getString("box_id"))
        val occupied = host.next("occupied_changed")
        assertEquals("A05", occupied.getString("box_id"))
        assertTrue(occupied.getBoolean("occupied"))
        host.driver.closeDoor("A05")
        assertEquals("A05", host.next("door_closed").getString("box_id"))
    }
}
