/*
 * Gates the app behind an activation code by showing the device's Android ID and sending it, with
 * the code the user types, to the repository's activateDevice. While that request runs, the button
 * stays disabled. On success the activity opens MainActivity and finishes; on failure the error
 * shows in the status line.
 */
package com.norneza.mboxtv

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.norneza.mboxtv.repository.FirebaseRepository

class ActivationActivity : AppCompatActivity() {

    private val repository = FirebaseRepository()
    private lateinit var deviceIdText: TextView
    private lateinit var codeInput: EditText
    private lateinit var btnActivate: Button
    private lateinit var statusText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        deviceIdText = findViewById(R.id.device_id_text)
        codeInput = findViewById(R.id.activation_code_input)
        btnActivate = findViewById(R.id.btn_activate)
        statusText = findViewById(R.id.status_text)

        // Device ID যোগ করুন
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        deviceIdText.text = "Device ID: $deviceId"

        btnActivate.setOnClickListener {
            // Trimming and uppercasing mean " ab12 " is sent as "AB12", so the case the user types
            // does not matter.
            val code = codeInput.text.toString().trim().uppercase()
            if (code.isEmpty()) {
                showStatus("Please enter activation code!")
                return@setOnClickListener
            }

            // Re-enabled in the callback whether activation succeeds or fails.
            btnActivate.isEnabled = false
            showStatus("Activating...", false)

            repository.activateDevice(deviceId, code) { success, error ->
                btnActivate.isEnabled = true
                
                if (success) {
                    Toast.makeText(this, "Device Activated Successfully!", Toast.LENGTH_LONG).show()
                    startActivity(Intent(this, MainActivity::class.java))
                    // Finishing removes this screen from the back stack, so Back from MainActivity
                    // does not return here.
                    finish()
                } else {
                    showStatus(error ?: "Activation failed!")
                }
            }
        }
    }

    /**
     * isError defaults to true, so messages are red unless a caller passes false, as the
     * in-progress message does for cyan.
     */
    private fun showStatus(message: String, isError: Boolean = true) {
        statusText.text = message
        statusText.visibility = View.VISIBLE
        statusText.setTextColor(if (isError) Color.RED else Color.CYAN)
    }
}
