/*
 * Polls lock group "A" every 4000 ms on a background thread and turns state changes into JSON
 * events. Each poll reads the open and occupied maps from LockerApi and compares every box with
 * the previous poll. A door that changes state yields door_opened or door_closed, and an occupancy
 * change yields occupied_changed. Each event is passed to sendEvent. stop() only clears the flag,
 * so the loop ends after its current sleep.
 */
package com.example.lockertest.service

import android.util.Log

import com.example.lockertest.locker.LockerApi

import kotlin.concurrent.thread

import org.json.JSONException
import org.json.JSONObject

class DoorMonitor(
    private val lockerId: String,
    private val sendEvent: (JSONObject) -> Unit
) {
    /**
     * Volatile so that a stop() call from another thread is seen by the polling loop.
     */
    @Volatile private var running = false

    private var previousOpen: Map<String, Boolean> = mutableMapOf()
    private var previousOccupied: Map<String, Boolean> = mutableMapOf()

    fun start() {
        if (running) return
        running = true

        thread(start = true, isDaemon = false) {
            Log.i("LOCKER", "DoorMonitor iniciado (4000 ms polling)")

            while (running) {
                try {
                    monitorGroup("A")
                } catch (e: Exception) {
                    Log.e("LOCKER", "DoorMonitor error: ${e.message}")
                }
                Thread.sleep(4000)
            }
        }
    }

    fun stop() {
        running = false
    }

    @Throws(JSONException::class)
    private fun monitorGroup(group: String) {
        val open = LockerApi.getDoorsOpenMap(group)
        val occupied = LockerApi.getOccupiedMap(group)

        // When both maps are empty, the buffers keep the last good state, so the next real poll
        // compares against it.
        if (open.isEmpty() && occupied.isEmpty()) return

        // ---- OPEN / CLOSED ----
        for ((boxId, isOpen) in open) {
            val prev = previousOpen[boxId]
            // A null prev means the box was not seen on the previous poll, so the first poll only
            // seeds the buffers. For example, A03 reading false and then true emits door_opened.
            if (prev != null && prev != isOpen) {
                val event = if (isOpen) "door_opened" else "door_closed"

                val json = JSONObject().apply {
                    put("event", event)
                    put("locker_id", lockerId)
                    put("box_id", boxId)
                }

                sendEvent(json)
            }
        }

        // ---- OCCUPIED ----
        for ((boxId, occ) in occupied) {
            val prev = previousOccupied[boxId]
            if (prev != null && prev != occ) {
                val json = JSONObject().apply {
                    put("event", "occupied_changed")
                    put("locker_id", lockerId)
                    put("box_id", boxId)
                    put("occupied", occ)
                }

                sendEvent(json)
            }
        }

        // Actualizar buffers
        previousOpen = open.toMutableMap()
        previousOccupied = occupied.toMutableMap()
    }
}
