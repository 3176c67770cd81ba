/*
 * Builds the backend's WebSocket and upload addresses from one base URL, which is read from shared
 * preferences on every call or taken from a default when none is stored.
 */
package com.example.lockertest

import android.content.Context

/**
 * Dirección del backend, guardada en los ajustes "locker_cfg" bajo "backend_url".
 */
object BackendConfig {
    private const val DEFAULT_BACKEND_URL = "https://backend.elocker.example"

    private fun baseUrl(context: Context): String =
        context.getSharedPreferences("locker_cfg", Context.MODE_PRIVATE)
            .getString("backend_url", DEFAULT_BACKEND_URL)!!.trimEnd('/')

    /** http → ws, https → wss. */
    fun wsUrl(context: Context): String = baseUrl(context).replaceFirst("http", "ws") + "/ws"

    fun uploadUrl(context: Context): String = baseUrl(context) + "/upload"
}
