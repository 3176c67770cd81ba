/*
 * Downloads an APK over HTTP into the app's cache, then streams it into a PackageInstaller session
 * and commits that session with a broadcast PendingIntent that receives the result. The download
 * and the session writing run on the calling thread. The install outcome arrives later, and only
 * through that broadcast.
 */
package com.example.lockertest.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Descarga un APK y lo instala con el PackageInstaller de Android.
 */
object AppUpdater {

    /** Blocks while downloading; a failed download throws. */
    fun downloadAndInstall(context: Context, url: String) {
        // The name is fixed, so each update overwrites the previous download.
        val apk = File(context.cacheDir, "update.apk")
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Descarga fallida: HTTP ${response.code}")
            apk.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        Log.i("APP_UPDATE", "APK descargado (${apk.length()} bytes), instalando…")

        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // fsync makes the written bytes durable before the session is committed.
                session.fsync(out)
            }
            // The installer reports the outcome to this broadcast, which fills in its extras.
            val status = PendingIntent.getBroadcast(context, sessionId,
                Intent("com.example.lockertest.UPDATE_STATUS").setPackage(context.packageName),
                PendingIntent.FLAG_MUTABLE)
            // The session id doubles as the PendingIntent request code, which keeps one distinct
            // intent per session. commit returns before the install finishes.
            session.commit(status.intentSender)
        }
    }
}
