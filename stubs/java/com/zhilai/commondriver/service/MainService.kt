/*
 * Stand-in for the locker board driver service (com.zhilai.commondriver, a device). It keeps a
 * simulated group "A" of 12 boxes and the board's settings, and answers each request from them.
 * A run or test plays the person at the locker with closeDoor / setOccupied.
 */
package com.zhilai.commondriver.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.zhilai.commondriver.IAidlInterface
import org.json.JSONArray
import org.json.JSONObject

/**
 * Dispatches each JSON request on its action code to box flags and board settings held in memory.
 * Because request is synchronized, calls run one at a time. Each reply carries result_code 0, or
 * -1 with an error_msg. A missing on_off, high, low, mode or log_data field throws JSONException
 * instead of producing an error reply.
 */
class MainService : Service() {
    private val driver = Driver()

    override fun onBind(intent: Intent?): IBinder = driver

    class Driver : IAidlInterface.Stub() {
        val opened = BooleanArray(12)
        val occupied = BooleanArray(12)
        val logs = mutableListOf<JSONObject>()
        private var lightsOn = 0
        private var fanOn = 0
        private var fanHigh = 35
        private var fanLow = 25
        private var fanMode = 0
        private var reboots = 0

        fun closeDoor(boxId: String) { opened[index(boxId)!!] = false }
        fun setOccupied(boxId: String, value: Boolean) { occupied[index(boxId)!!] = value }

        /** "A01".."A12" → 0..11, anything else null. */
        private fun index(boxId: String): Int? =
            if (boxId.startsWith("A")) boxId.substring(1).toIntOrNull()?.minus(1)?.takeIf { it in 0..11 } else null

        @Synchronized
        override fun request(json: String): String {
            val req = JSONObject(json)
            val ok = JSONObject().put("result_code", 0)
            val box = index(req.optString("box_id"))
            val groupOk = req.optString("group") == "A"
            return when (req.optInt("action")) {
                100 -> ok.put("version", "stub-1.0").put("groups", "A")
                200 -> if (groupOk) ok.put("group", "A").put("firmware", "LB-1.0") else error("unknown_group")
                300 -> ok.put("firmware", "MB-1.0")
                201 -> if (box != null) { opened[box] = true; ok.put("box_id", req.getString("box_id")) } else error("unknown_box")
                202 -> if (box != null) ok.put("opened", opened[box]) else error("unknown_box")
                203 -> if (box != null) ok.put("occupied", occupied[box]) else error("unknown_box")
                205 -> if (groupOk) ok.put("opened_array", JSONArray(opened.toList())) else error("unknown_group")
                206 -> if (groupOk) ok.put("occupied_array", JSONArray(occupied.toList())) else error("unknown_group")
                303 -> { lightsOn = req.getInt("on_off"); ok.put("on_off", lightsOn).put("flag", req.optInt("flag")) }
                304 -> { fanOn = req.getInt("on_off"); ok.put("on_off", fanOn) }
                305 -> ok.put("high", fanHigh).put("low", fanLow)
                306 -> { fanHigh = req.getInt("high"); fanLow = req.getInt("low"); ok.put("high", fanHigh).put("low", fanLow) }
                307 -> ok.put("mode", fanMode)
                308 -> { fanMode = req.getInt("mode"); ok.put("mode", fanMode) }
                309 -> ok.put("speed", if (fanOn == 1) 1200 + 600 * fanMode else 0)
                310 -> { opened.fill(false); ok.put("reboots", ++reboots) }
                311, 312 -> ok.put("reboots", ++reboots)
                // The fan cools the board by 5 degrees.
                313 -> ok.put("temperature", if (fanOn == 1) 30 else 35)
                999 -> { logs.add(req.getJSONObject("log_data")); ok.put("logs", logs.size) }
                else -> error("unknown_action")
            }.toString()
        }

        private fun error(msg: String) = JSONObject().put("result_code", -1).put("error_msg", msg)
    }
}
