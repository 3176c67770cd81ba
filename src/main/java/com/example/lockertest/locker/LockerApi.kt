package com.example.lockertest.locker

import com.zhilai.commondriver.IAidlInterface

import org.json.JSONException
import org.json.JSONObject

/**
 * Fachada minimalista para los comandos del servicio.
 * Todas las llamadas son por JSON con campo "action".
 */
object LockerApi {
    /**
     * Volatile so a service attached from the binder callback is seen by the polling thread. While
     * null, every call returns the -1 error JSON instead of throwing.
     */
    @Volatile var service: IAidlInterface? = null

    /**
     * Replaces any service attached earlier. After detach, calls return "no_service_attached".
     */
    fun attach(service: IAidlInterface) { this.service = service }
    fun detach() { service = null }

    private fun errorResult(msg: String): String =
        JSONObject().put("result_code", -1).put("error_msg", msg).toString()

    /**
     * Never throws. A missing service or any exception from request becomes a result_code -1 JSON,
     * so callers always get a string to parse.
     */
    private fun callRaw(json: String): String {
        val s = service ?: return errorResult("no_service_attached")

        return try {
            s.request(json)
        } catch (e: Exception) {
            // An exception with no message falls back to "request_error".
            errorResult(e.message ?: "request_error")
        }
    }

    // ----- 设备信息 -----

    /**
     * 获取中间件信息 (action=100)
     */
    fun getMiddlewareInfo(): String = callRaw("{\"action\":100}")

    /**
     * 获取锁板固件版本 (action=200)
     * @param group 锁板组号 (例如: "A")
     */
    fun getLockBoardFirmware(group: String): String = callRaw("{\"action\":200,\"group\":\"$group\"}")

    /**
     * 获取主板固件版本 (action=300)
     */
    fun getMonitorBoardFirmware(): String = callRaw("{\"action\":300}")

    // ----- 门锁 -----

    /**
     * 开单个柜门 (action=201)
     * @param boxId 柜门号 (例如: "A03")
     */
    fun openBox(boxId: String): String = callRaw(JSONObject().put("action", 201).put("box_id", boxId).toString())

    /**
     * 连续开多个柜门 (通过 action=201 的循环)
     */
    fun openBoxes(boxIds: List<String>): List<String> =
        boxIds.map { id -> openBox(id) }

    /**
     * 获取单个柜门开关门状态 (action=202)
     */
    fun getDoorOpenStatus(boxId: String): String = callRaw(JSONObject().put("action", 202).put("box_id", boxId).toString())

    /**
     * 获取单个柜门是否有物品 (action=203)
     */
    fun getDoorOccupiedStatus(boxId: String): String = callRaw(JSONObject().put("action", 203).put("box_id", boxId).toString())


    /**
     * 获取一组柜门的开关门状态数组 (action=205)
     * @param group 锁板组号 (例如: "A")
     * @return JSON, 状态数组在 "opened_array" 字段
     */
    fun getDoorsOpenArray(group: String): String =
        callRaw("{\"action\":205,\"group\":\"$group\"}")

    /**
     * 获取一组柜门的是否有物品状态数组 (action=206)
     * @param group 锁板组号 (例如: "A")
     * @return JSON, 状态数组在 "occupied_array" 字段
     */
    fun getOccupiedArray(group: String): String =
        callRaw("{\"action\":206,\"group\":\"$group\"}")

    /**
     * 获取一组柜门的开关门状态，解析为 Map
     * @param group 锁板组号 (例如: "A")
     * @return Map<boxId, isOpen> 例如: {"A01":true, "A02":false, ...}
     */
    fun getDoorsOpenMap(group: String): Map<String, Boolean> {
        val jsonStr = getDoorsOpenArray(group)
        return try {
            val obj = JSONObject(jsonStr)
            // A missing or non-array "opened_array" gives an empty map, and so does the -1 error
            // JSON. Unparseable text is caught below with the same result.
            val arr = obj.optJSONArray("opened_array") ?: return emptyMap()
            val map = mutableMapOf<String, Boolean>()
            for (i in 0 until arr.length()) {
                // The box id comes from the array position, not from the reply. In group "A",
                // index 0 becomes "A01" and index 11 becomes "A12". Past 99 the number takes three
                // digits, e.g. "A100".
                val boxId = String.format("%s%02d", group, i + 1) // A01, A02, ...
                // Elements that are neither booleans nor "true"/"false" strings read as false.
                map[boxId] = arr.optBoolean(i, false)
            }
            map
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * 获取一组柜门的是否有物品状态，解析为 Map
     * @param group 锁板组号 (例如: "A")
     * @return Map<boxId, hasItem> 例如: {"A01":false, "A02":true, ...}
     */
    fun getOccupiedMap(group: String): Map<String, Boolean> {
        val jsonStr = getOccupiedArray(group)
        return try {
            val obj = JSONObject(jsonStr)
            // Same parsing and id rules as getDoorsOpenMap: an empty map on any failure, and ids
            // taken from the array position.
            val arr = obj.optJSONArray("occupied_array") ?: return emptyMap()
            val map = mutableMapOf<String, Boolean>()
            for (i in 0 until arr.length()) {
                val boxId = String.format("%s%02d", group, i + 1) // A01, A02, ...
                map[boxId] = arr.optBoolean(i, false)
            }
            map
        } catch (e: Exception) {
            emptyMap()
        }
    }

    // ----- LED灯 -----

    /**
     * 开关照明灯 (action=303)
     * @param on true=开灯, false=关灯
     * @param flag 照明灯标识, 默认 0
     */
    fun setLights(on: Boolean, flag: Int = 0): String =
        callRaw("{\"action\":303,\"on_off\":${if (on) 1 else 0},\"flag\":$flag}")

    // ----- 风扇 -----

    /**
     * 风扇开关机 (action=304)
     * @param on true=开机, false=关机
     */
    fun setFanOnOff(on: Boolean): String =
        callRaw("{\"action\":304,\"on_off\":${if (on) 1 else 0}}")

    /**
     * 获取风扇开启阈值 (action=305)
     */
    fun getFanTempThreshold(): String = callRaw("{\"action\":305}")

    /**
     * 设置风扇开启阈值 (action=306)
     * @param high 高阈值
     * @param low 低阈值
     */
    fun setFanTempThreshold(high: Int, low: Int): String =
        callRaw("{\"action\":306,\"high\":$high,\"low\":$low}")

    /**
     * 获取风扇工作模式 (action=307)
     */
    fun getFanMode(): String = callRaw("{\"action\":307}")

    /**
     * 设置风扇工作模式 (action=308)
     * @param mode 模式
     */
    fun setFanMode(mode: Int): String = callRaw("{\"action\":308,\"mode\":$mode}")

    /**
     * 获取风扇转速 (action=309)
     */
    fun getFanSpeed(): String = callRaw("{\"action\":309}")

    // ----- 重启 -----

    /**
     * 重启门板 (action=310)
     */
    fun rebootDoorBoards(): String = callRaw("{\"action\":310}")

    /**
     * 重启整机 (action=311)
     */
    fun rebootWholeSystem(): String = callRaw("{\"action\":311}")

    /**
     * 重启路由 (action=312)
     */
    fun rebootRouter(): String = callRaw("{\"action\":312}")


    // ----- 温湿度 -----

    /**
     * 获取主板温度 (action=313)
     */
    fun getMainboardTemperature(): String = callRaw("{\"action\":313}")

    // ----- 日志发送 -----

    /**
     * 发送日志到中间件 (action=999)
     * @param logData JSON格式的日志数据
     * @return 结果JSON
     */
    @Throws(JSONException::class)
    fun sendLog(logData: JSONObject): String {
        val requestJson = JSONObject()
        // Built with JSONObject, so logData is nested as an object and quoting is handled. put may
        // throw JSONException, which is declared above.
        requestJson.put("action", 999)
        requestJson.put("log_data", logData)
        return callRaw(requestJson.toString())
    }

}
