/*
 * Checks LockerApi against the driver that Host binds. Each call returns the driver's JSON reply,
 * with result_code 0 on success and -1 on failure. The map helpers return box-keyed maps, or empty
 * maps when a call fails. Attaching another binder or detaching changes what every later call
 * reaches.
 */
package com.example.lockertest

import com.example.lockertest.locker.LockerApi
import com.zhilai.commondriver.IAidlInterface
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockerApiTest {
    /**
     * Bound at construction, so every test starts with the driver attached.
     */
    private val host = Host().also { it.bindDriver() }
    private val driver = host.driver

    @After
    fun tearDown() = host.close()

    private fun json(reply: String) = JSONObject(reply)
    /**
     * The reply serves as the assertion message, so a failure shows the whole driver answer.
     */
    private fun ok(reply: String) = json(reply).also { assertEquals(reply, 0, it.getInt("result_code")) }

    @Test
    fun driverCallsAnswerFromTheDriverState() {
        ok(LockerApi.getMiddlewareInfo())
        // Board "A" answers with its firmware, while unknown board "Z" gets -1.
        assertEquals("LB-1.0", ok(LockerApi.getLockBoardFirmware("A")).getString("firmware"))
        assertEquals(-1, json(LockerApi.getLockBoardFirmware("Z")).getInt("result_code"))
        ok(LockerApi.getMonitorBoardFirmware())

        // Opening A02, A03 and A04 sets flags 1, 2 and 3, which the 12-entry array below shows.
        ok(LockerApi.openBox("A02"))
        LockerApi.openBoxes(listOf("A03", "A04")).forEach { ok(it) }
        // A13 falls outside board A's twelve boxes.
        assertEquals(-1, json(LockerApi.openBox("A13")).getInt("result_code"))
        // An id containing a quote still reaches the driver as a readable request and comes back
        // as unknown_box.
        assertEquals("unknown_box", json(LockerApi.openBox("A0\"3")).getString("error_msg"))
        assertTrue(ok(LockerApi.getDoorOpenStatus("A04")).getBoolean("opened"))
        driver.setOccupied("A04", true)
        assertTrue(ok(LockerApi.getDoorOccupiedStatus("A04")).getBoolean("occupied"))
        // A02..A04 → positions 1..3 true, all others false.
        assertEquals("[false,true,true,true,false,false,false,false,false,false,false,false]",
            ok(LockerApi.getDoorsOpenArray("A")).getJSONArray("opened_array").toString())
        assertTrue(ok(LockerApi.getOccupiedArray("A")).getJSONArray("occupied_array").getBoolean(3))

        ok(LockerApi.setLights(true))
        ok(LockerApi.setFanTempThreshold(40, 30))
        assertEquals(40, ok(LockerApi.getFanTempThreshold()).getInt("high"))
        ok(LockerApi.setFanMode(2))
        assertEquals(2, ok(LockerApi.getFanMode()).getInt("mode"))
        // Fan speed reads 0 until the fan is switched on, then 2400, and the temperature read
        // afterwards is lower.
        assertEquals(0, ok(LockerApi.getFanSpeed()).getInt("speed"))
        val hot = ok(LockerApi.getMainboardTemperature()).getInt("temperature")
        ok(LockerApi.setFanOnOff(true))
        assertEquals(2400, ok(LockerApi.getFanSpeed()).getInt("speed"))
        assertTrue(ok(LockerApi.getMainboardTemperature()).getInt("temperature") < hot)
        // After the three reboots, A04's door reads closed again.
        ok(LockerApi.rebootWholeSystem())
        ok(LockerApi.rebootRouter())
        ok(LockerApi.rebootDoorBoards())
        assertTrue(!ok(LockerApi.getDoorOpenStatus("A04")).getBoolean("opened"))
        ok(LockerApi.sendLog(JSONObject().put("problem", "dirty_locker")))
        // sendLog delivers the object to the driver's log list unchanged.
        assertEquals("dirty_locker", driver.logs.single().getString("problem"))
    }

    @Test
    fun mapsAreKeyedByArrayPositionAndEmptyOnError() {
        // Sets up one open box (A11) and one occupied box (A01).
        LockerApi.openBox("A11")
        driver.setOccupied("A01", true)
        val open = LockerApi.getDoorsOpenMap("A")
        // Keys follow array position, so index 0 → A01 and index 10 → A11.
        assertEquals((1..12).map { "A%02d".format(it) }, open.keys.toList())
        assertEquals(listOf("A11"), open.filterValues { it }.keys.toList())
        assertEquals(listOf("A01"), LockerApi.getOccupiedMap("A").filterValues { it }.keys.toList())
        // Board B is unknown to the driver, so both maps come back empty.
        assertTrue(LockerApi.getDoorsOpenMap("B").isEmpty() && LockerApi.getOccupiedMap("B").isEmpty())
    }

    @Test
    fun withoutDriverOrOnDriverErrorCallsReturnTheErrorJson() {
        // With no binder attached, every call returns an error JSON with no_service_attached
        // instead of throwing.
        LockerApi.detach()
        val calls = listOf(LockerApi.getMiddlewareInfo(), LockerApi.openBox("A01"), LockerApi.getDoorsOpenArray("A"),
            LockerApi.setFanOnOff(false), LockerApi.rebootRouter(), LockerApi.sendLog(JSONObject()))
        calls.forEach { assertEquals("no_service_attached", json(it).getString("error_msg")) }
        assertTrue(LockerApi.getDoorsOpenMap("A").isEmpty())

        // A binder whose request throws: the exception's message becomes error_msg, and
        // result_code becomes -1.
        LockerApi.attach(object : IAidlInterface.Stub() {
            override fun request(json: String): String = throw IllegalStateException("placa caída")
        })
        val failed = json(LockerApi.getFanMode())
        assertEquals(-1, failed.getInt("result_code"))
        assertEquals("placa caída", failed.getString("error_msg"))
        assertTrue(LockerApi.getOccupiedMap("A").isEmpty())
    }
}
