package com.example.lockertest.locker

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.zhilai.commondriver.IAidlInterface

/**
 * Helper para encapsular el bind/unbind a la Service expuesta por com.zhilai.commondriver.
 */
class ZhilaiServiceConnector(
    private val context: Context,
    private val onConnected: (() -> Unit)? = null,
    private val onDisconnected: (() -> Unit)? = null
) {
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Wraps the raw binder in the AIDL interface before handing it to LockerApi.
            val svc = IAidlInterface.Stub.asInterface(binder)
            LockerApi.attach(svc)
            onConnected?.invoke()
        }
        override fun onServiceDisconnected(name: ComponentName?) {
            // Runs when the service process dies. Until onServiceConnected runs again, LockerApi
            // returns errors; the binding stays, so unbind() still releases it.
            LockerApi.detach()
            onDisconnected?.invoke()
        }
    }

    fun bind() {
        if (bound) return
        val intent = Intent().apply {
            // Explicit component by package and class name. If it can't be bound, no callback runs
            // and LockerApi stays detached.
            setClassName(
                "com.zhilai.commondriver",
                "com.zhilai.commondriver.service.MainService"
            )
        }
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        bound = true
    }

    fun unbind() {
        if (!bound) return
        context.unbindService(connection)
        // Detach here because onServiceDisconnected is not delivered when the client unbinds
        // itself.
        LockerApi.detach()
        bound = false
    }
}
