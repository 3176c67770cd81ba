/*
 * Shows four problem buttons. A tap sends the chosen problem code to LockerService as a one-field
 * JSON log, returns to the welcome screen and closes this screen.
 */
package com.example.lockertest

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.example.lockertest.service.LockerService
import org.json.JSONObject

class ProblemActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_problem)

        // Each button sends a fixed code in the log's "problem" field. For example, the
        // dirty-locker button sends {"problem":"dirty_locker"}.
        mapOf(
            R.id.dirty_locker_button to "dirty_locker",
            R.id.door_not_working_button to "door_not_working",
            R.id.package_too_big_button to "package_too_big",
            R.id.support_contact_button to "support_contact"
        ).forEach { (id, problem) ->
            findViewById<Button>(id).setOnClickListener { reportProblem(problem) }
        }
    }

    private fun reportProblem(problem: String) {
        // The report goes to the backend through LockerService's log relay.
        val intent = Intent(this, LockerService::class.java).apply {
            action = "com.example.lockertest.ACTION_SEND_LOG"
            putExtra("logData", JSONObject().put("problem", problem).toString())
        }
        // The log is handed off and not awaited, so the screen moves on at once, whatever the
        // backend does with it.
        startService(intent)

        startActivity(Intent(this, WelcomeActivity::class.java).apply {
            // CLEAR_TOP finishes every activity stacked above a welcome screen that is already in
            // the task, so problem reports do not pile up screens.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
        finish()
    }
}
