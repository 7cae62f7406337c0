/*
 * Drives the activation screen against the security database. Each test seeds codes, types one in
 * and clicks Activate, then checks the status text, the button state, the toast, the next activity
 * started, and what was written under codes and activations. It covers a valid code, each refusal
 * message, and reuse of a code by the device that already holds it. Database answers reach the
 * screen through the main looper, so every check of results comes after idle().
 */
package com.norneza.mboxtv

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ActivationTest : AppTest() {

    /**
     * Writes a code node whose isUsed is derived from usedBy, so a code with no usedBy counts as
     * unused. durationHours is Any so tests can store zero, whole and fractional hours.
     */
    private fun code(name: String, durationHours: Any, usedBy: String = "") = security.getReference("codes/$name")
        .updateChildren(mapOf("durationHours" to durationHours, "isUsed" to usedBy.isNotEmpty(), "usedBy" to usedBy))

    /** Types [input], clicks Activate, and returns the screen with what the click left behind. */
    private fun submit(input: String): ActivationActivity {
        val screen = launch(ActivationActivity::class.java)
        screen.findViewById<EditText>(R.id.activation_code_input).setText(input)
        screen.findViewById<Button>(R.id.btn_activate).performClick()
        return screen
    }

    private fun status(screen: ActivationActivity) = screen.findViewById<TextView>(R.id.status_text).text.toString()

    @Test
    fun codeActivatesDeviceAndOpensHome() {
        code("ABC12", 24)
        val screen = launch(ActivationActivity::class.java)
        assertEquals("Device ID: $DEVICE", screen.findViewById<TextView>(R.id.device_id_text).text.toString())
        // The padding and lowercase in the input require the screen to trim and upper-case the
        // text before it finds codes/ABC12.
        screen.findViewById<EditText>(R.id.activation_code_input).setText("  abc12 ")
        val button = screen.findViewById<Button>(R.id.btn_activate)
        button.performClick()
        // Right after the click, before the database answers, the button must be disabled and the
        // status must read Activating...; idle() then lets the answer arrive.
        assertFalse(button.isEnabled)
        assertEquals("Activating...", status(screen))

        idle()
        assertTrue(button.isEnabled)
        assertEquals("Device Activated Successfully!", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(screen.isFinishing)
        // The Int 24 written by code() reads back as 24L because the tree keeps numbers as Long or
        // Double.
        assertEquals(mapOf("durationHours" to 24L, "isUsed" to true, "usedBy" to DEVICE), read(security, "codes/ABC12"))
        val activation = read(security, "activations/$DEVICE") as Map<*, *>
        assertEquals(listOf(true, "ABC12", DEVICE, true),
            listOf("isActive", "code", "deviceId", "isOnline").map { activation[it] })
        assertFromNow(0, "activations/$DEVICE/lastSeen")
        // expiryTime must be now plus durationHours hours: 24 × 3,600,000 ms = 86,400,000 ms.
        assertFromNow(24 * HOUR, "activations/$DEVICE/expiryTime")
    }

    @Test
    fun refusedCodesShowWhyAndActivateNothing() {
        code("TAKEN", 24, usedBy = "another-device")
        code("ZERO", 0)
        // Each input is tried on a fresh screen: blank, unknown, held by another device, and zero
        // hours. Each must give its own status message.
        val cases = mapOf("   " to "Please enter activation code!", "nope" to "Invalid Activation Code!",
            "taken" to "This code is already used by another device!", "zero" to "Invalid code duration in database!")
        for ((input, message) in cases) {
            val screen = submit(input)
            idle()
            assertEquals(message, status(screen))
            assertTrue(screen.findViewById<Button>(R.id.btn_activate).isEnabled)
            assertNull(nextStarted())
        }
        // No refusal may create any activation, or take over the code that another device holds.
        assertNull(read(security, "activations"))
        assertEquals("another-device", read(security, "codes/TAKEN/usedBy"))
    }

    @Test
    fun sameDeviceMayReuseItsCodeAndHoursMayBeFractional() {
        // A code held by this same device still activates. 1.5 hours is 90 minutes, so the expiry
        // must be 5,400,000 ms from now.
        code("MINE", 1.5, usedBy = DEVICE)
        submit("MINE")
        idle()
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
        assertFromNow(90 * 60_000L, "activations/$DEVICE/expiryTime")
    }
}
