/*
 * Creating the welcome screen must start LockerService. A scanned code ended by Enter key-down
 * must open FlowActivity with that code as role and leave the field empty.
 */
package com.example.lockertest

import android.view.KeyEvent
import android.widget.EditText
import com.example.lockertest.service.LockerService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    @Test
    fun startsTheServiceAndHandsTheScannedCodeToTheFlow() {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        assertEquals(LockerService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)

        val input = activity.findViewById<EditText>(R.id.scanner_input)
        input.setText("Comprador")
        // Only a key-down is dispatched, since the listener acts on ACTION_DOWN alone.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))

        val flow = shadowOf(activity).nextStartedActivity
        assertEquals(FlowActivity::class.java.name, flow.component!!.className)
        assertEquals("Comprador", flow.getStringExtra("role"))
        assertEquals("", input.text.toString())
    }
}
