/*
 * Robolectric tests of FlowActivity. launch grants the camera, registers a camera id, binds the
 * driver through Host and builds the activity with a role. Each test then clicks buttons and uses
 * Host.waitFor to advance the main looper until the effects appear. The checks cover the driver's
 * door flags, the upload the backend received, the log intent started for LockerService, the texts
 * shown on screen, and the return to WelcomeActivity.
 */
package com.example.lockertest

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.example.lockertest.locker.LockerApi
import com.zhilai.commondriver.IAidlInterface
import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FlowActivityTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own server and
     * driver, which tearDown closes.
     */
    private val host = Host()
    /**
     * Saved so that tearDown can undo a zone change made by a test.
     */
    private val defaultZone = TimeZone.getDefault()
    private lateinit var controller: ActivityController<FlowActivity>

    @After
    fun tearDown() {
        TimeZone.setDefault(defaultZone)
        host.close()
    }

    /** The flow as the welcome screen starts it, with the driver bound as LockerService binds it. */
    private fun launch(role: String?, camera: String = "0", granted: Boolean = true): FlowActivity {
        // With granted=false the permission is left as it is, so a test can deny it beforehand.
        if (granted) shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        // The id is added only if absent. Passing "1" leads to the camera-error screen checked in
        // unknownRoleDeniedCameraAndMissingCameraAreRefused.
        host.addCamera(camera)
        host.bindDriver()
        val intent = Intent(host.app, FlowActivity::class.java).putExtra("role", role)
        // setup() runs create, start, resume and visible, so the screen is interactive on return.
        // The controller is kept so a test can destroy the activity.
        controller = Robolectric.buildActivity(FlowActivity::class.java, intent).setup()
        return controller.get()
    }

    private fun FlowActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * A missing view counts as not shown. isShown is also false when any ancestor is hidden.
     */
    private fun FlowActivity.shown(id: Int) = findViewById<View>(id)?.isShown == true
    /**
     * peek leaves the intent queued, so this check can be repeated inside waitFor.
     */
    private fun FlowActivity.welcomeStarted() =
        shadowOf(this).peekNextStartedActivity()?.component?.className == WelcomeActivity::class.java.name

    @Test
    fun buyerPickupOpensPhotographsLogsAndReturnsHome() {
        // The log's time carries a 'Z', so it must be UTC whatever the kiosk's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Santiago"))
        val flow = launch("Comprador")
        assertEquals("Abrir Locker", flow.text(R.id.action_button))
        assertTrue(flow.findViewById<Button>(R.id.action_button).isEnabled)

        // Taken before the click, so the logged timestamp must fall within one minute of it.
        val openedAt = System.currentTimeMillis()
        flow.findViewById<Button>(R.id.action_button).performClick()
        assertTrue(flow.shown(R.id.alert_message))
        // opened[8] is box A09, because the driver's flags are 0-based over A01..A12. A03, for
        // example, is opened[2] in LockerServiceTest. The request is the photo upload, the only
        // plain HTTP call here.
        Host.waitFor { host.driver.opened[8] && host.requests.isNotEmpty() }
        val upload = host.requests.poll()!!
        assertEquals("/upload", upload.path)
        // The multipart body must carry the form field "image". Its filename is compared with the
        // log further down.
        val body = upload.body.readUtf8()
        assertTrue(body.contains("name=\"image\""))

        // Closing the door ends the pickup, after which FlowActivity starts LockerService with the
        // log.
        host.driver.closeDoor("A09")
        Host.waitFor { shadowOf(host.app).peekNextStartedService() != null }
        val logIntent = shadowOf(host.app).nextStartedService
        assertEquals("com.example.lockertest.ACTION_SEND_LOG", logIntent.action)
        val log = JSONObject(logIntent.getStringExtra("logData")!!)
        assertEquals("A09", log.getString("lockerId"))
        assertEquals("Comprador", log.getString("role"))
        // The uploaded file's name equals the log's "image" value, which ties the photo to the
        // record.
        assertTrue(body.contains("filename=\"${log.getString("image")}\""))
        // The formatter's zone is UTC, so a timestamp written in Santiago local time would be off
        // by hours and fail the one-minute check.
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        assertTrue(Math.abs(utc.parse(log.getString("timestamp"))!!.time - openedAt) < 60_000)
        assertTrue(log.has("durationSeconds"))

        val texts = mutableSetOf<String>()
        // Every text is collected on each 100 ms step, so all countdown lines are caught before
        // WelcomeActivity starts.
        Host.waitFor { texts.add(flow.text(R.id.flow_message)); flow.welcomeStarted() }
        // The set keeps insertion order and drops repeats, so this demands exactly 5, 4, 3, 2, 1
        // in that order.
        assertEquals((5 downTo 1).map { "Gracias por usar E-Locker\n\nVolviendo al inicio en $it..." },
            texts.filter { it.startsWith("Gracias") })
        // The door alert is hidden by the time the flow leaves.
        assertFalse(flow.shown(R.id.alert_message))
    }

    @Test
    fun sellerAndCourierDropOffOpenTheLocker() {
        // Both drop-off roles follow the same path: instructions, the Continuar button, door A09
        // opening, and the return home once it closes.
        for (role in listOf("Vendedor", "Correo")) {
            val flow = launch(role)
            assertTrue(flow.text(R.id.flow_message).startsWith("Por favor, coloque el paquete"))
            assertEquals("Continuar", flow.text(R.id.action_button))
            flow.findViewById<Button>(R.id.action_button).performClick()
            Host.waitFor { host.driver.opened[8] }
            host.driver.closeDoor("A09")
            Host.waitFor { flow.welcomeStarted() }
        }
    }

    @Test
    fun failedOpeningShowsTheErrorAndTheButtonsAgain() {
        // Two failures are tried: a driver reply with a nonzero result_code, and a reply that is
        // not JSON at all.
        for ((reply, error) in listOf(
            """{"result_code":3}""" to "Error al abrir el locker. Por favor, intente de nuevo.",
            "no es JSON" to "Error de comunicación con el locker.")) {
            val flow = launch("Comprador")
            // The binder is replaced after launch, so only the open call and any later calls get
            // the canned reply.
            LockerApi.attach(object : IAidlInterface.Stub() { override fun request(json: String) = reply })
            flow.findViewById<Button>(R.id.action_button).performClick()
            Host.waitFor { flow.text(R.id.flow_message) == error }
            // After a failure the card and both buttons are visible again, so the user can retry
            // or report a problem.
            assertTrue(flow.shown(R.id.message_card) && flow.shown(R.id.action_button) && flow.shown(R.id.problem_button))
            assertFalse(flow.shown(R.id.alert_message))
        }
    }

    @Test
    fun doorLeftOpenSoundsTheAlarmUntilItCloses() {
        var plays = 0
        // Each data source given to a MediaPlayer counts as one play of 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider { plays++; ShadowMediaPlayer.MediaInfo(500, 0) }
        val flow = launch("Comprador")
        // uptimeMillis follows the main looper's clock, which the idleMainLooper calls advance.
        val openedAt = SystemClock.uptimeMillis()
        flow.findViewById<Button>(R.id.action_button).performClick()
        Host.waitFor { plays == 1 }
        // The first alarm sounds no sooner than 10 s after opening, and the second no sooner than
        // 14 s.
        assertTrue(SystemClock.uptimeMillis() - openedAt >= 10_000)
        assertEquals("¡CIERRE LA PUERTA!", flow.text(R.id.alert_message))
        Host.waitFor { plays == 2 }
        assertTrue(SystemClock.uptimeMillis() - openedAt >= 14_000)

        host.driver.closeDoor("A09")
        Host.waitFor { flow.welcomeStarted() }
        // Eight more seconds pass with the door shut and no third play, so closing the door
        // stopped the alarm.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS)
        assertEquals(2, plays)
    }

    @Test
    fun leavingWhileTheDoorIsPolledStopsThePolling() {
        val flow = launch("Comprador")
        val polls = AtomicInteger()
        val answer = CountDownLatch(1)
        // Only action 202 blocks: it counts the poll and waits on the latch. Every other request
        // succeeds at once.
        LockerApi.attach(object : IAidlInterface.Stub() {
            override fun request(json: String) = if (JSONObject(json).getInt("action") != 202) """{"result_code":0}"""
                else { polls.incrementAndGet(); answer.await(); """{"result_code":0,"opened":true}""" }
        })
        flow.findViewById<Button>(R.id.action_button).performClick()
        Host.waitFor { polls.get() == 1 }
        // The activity is destroyed while its first poll is still held inside the driver.
        controller.destroy()
        // Releasing the latch lets that poll return into the destroyed activity.
        answer.countDown()
        // About 3 s of looper time pass, with real sleeps in between, so another poll issued on a
        // background thread would have time to arrive.
        repeat(30) { Thread.sleep(10); ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
        assertEquals(1, polls.get())
    }

    @Test
    fun unknownRoleDeniedCameraAndMissingCameraAreRefused() {
        // Only camera "1" exists at this point. The screen shows a camera error and disables the
        // button.
        val noCamera = launch("Comprador", camera = "1")
        assertEquals("ERROR DE CÁMARA", noCamera.text(R.id.action_button))
        assertFalse(noCamera.findViewById<Button>(R.id.action_button).isEnabled)

        // Denied before the second launch, and granted=false keeps launch from granting it again.
        shadowOf(host.app).denyPermissions(Manifest.permission.CAMERA)
        val denied = launch("Comprador", camera = "1", granted = false)
        // Robolectric records permission requests without answering them, so the test delivers the
        // denial itself.
        denied.onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permiso de cámara no concedido.", ShadowToast.getTextOfLatestToast())
        assertTrue(denied.isFinishing)

        // An unknown role and a missing role both close the screen at once.
        assertTrue(launch("Desconocido").isFinishing)
        assertTrue(launch(null).isFinishing)
    }

    @Test
    fun problemReportReachesTheBackendAndReturnsHome() {
        // A running LockerService with a connected socket is needed for the log events below.
        // Waiting for hello confirms the connection.
        val service = host.startService(null)
        host.next("hello")
        val flow = launch("Comprador")
        flow.findViewById<Button>(R.id.problem_button).performClick()
        assertEquals(ProblemActivity::class.java.name, shadowOf(flow).nextStartedActivity.component!!.className)
        assertTrue(flow.isFinishing)

        val buttons = mapOf(R.id.dirty_locker_button to "dirty_locker", R.id.door_not_working_button to "door_not_working",
            R.id.package_too_big_button to "package_too_big", R.id.support_contact_button to "support_contact")
        for ((id, problem) in buttons) {
            // A fresh screen is built for each button, since every tap finishes the screen.
            val screen = Robolectric.buildActivity(ProblemActivity::class.java).setup().get()
            screen.findViewById<Button>(id).performClick()
            // Robolectric only records startService calls, so the recorded intent is handed to the
            // running service as Android would hand it.
            service.onStartCommand(shadowOf(host.app).nextStartedService, 0, 1)
            // The service forwards the log nested under "log" in a "log" event.
            assertEquals(problem, host.next("log").getJSONObject("log").getString("problem"))
            assertEquals(WelcomeActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        }
    }
}
