/*
 * Starts LockerService as a foreground service when the welcome screen is created. Each scanned
 * code, ended by Enter, then launches FlowActivity with the trimmed code as its "role" extra.
 */
package com.example.lockertest

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.example.lockertest.service.LockerService

class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        startForegroundService(Intent(this, LockerService::class.java))

        // The QR scanner types the code into the field and ends it with Enter.
        val scannerInput = findViewById<EditText>(R.id.scanner_input)
        scannerInput.setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_ENTER || event.action != KeyEvent.ACTION_DOWN) {
                return@setOnKeyListener false
            }
            val role = scannerInput.text.toString().trim()
            // Emptying the field readies it for the next scan.
            scannerInput.text.clear()
            startActivity(Intent(this, FlowActivity::class.java).putExtra("role", role))
            true
        }
    }
}
