/*
 * Runs the kiosk once as a JUnit test. It builds the welcome screen against a Host, starts the
 * service that screen asked for, and prints the welcome texts and the first two messages the
 * backend receives.
 */
package com.example.lockertest

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the kiosk under Robolectric with its backend and driver stand-ins:
 * `mvn -B test -Dtest=KioskRunner`.
 */
@RunWith(RobolectricTestRunner::class)
class KioskRunner {
    @Test
    fun run() = Host().use { host ->
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        println("Pantalla de bienvenida: " + welcome.findViewById<TextView>(R.id.welcome_message).text
            + " | campo: " + welcome.findViewById<TextView>(R.id.scanner_input).hint)
        // Consumes the welcome screen's recorded startForegroundService intent and creates the
        // service Android would have started.
        host.startService()
        println("Backend en ${host.server.url("/")} recibió:")
        println("  " + host.next("hello"))
        println("  " + host.next("state_changed"))
    }
}
