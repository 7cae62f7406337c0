/*
 * Covers how the home screen guards an activation. Home must stay open for an active, unexpired
 * device and mark it online, and it must hand off to activation when the record is inactive, has
 * no expiry, or is past it. It must also count down the remaining time and offer a logout that
 * deactivates the device. Every test checks locking the same way: a new-task, clear-task start of
 * ActivationActivity while home is finishing.
 */
package com.norneza.mboxtv

import android.app.AlertDialog
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class ProtectionTest : AppTest() {

    private fun assertLocked(home: MainActivity) {
        val intent = nextStarted()!!
        assertEquals(ActivationActivity::class.java.name, intent.component!!.className)
        // The flags must be exactly these two, so the activation screen replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        assertTrue(home.isFinishing)
    }

    private fun countdown(home: MainActivity) = home.findViewById<TextView>(R.id.expiry_countdown)

    @Test
    fun activeDeviceStaysOnlineUntilDeactivated() {
        activate(System.currentTimeMillis() + HOUR)
        val home = launch(MainActivity::class.java)
        assertNull(nextStarted())
        assertEquals(true, read(security, "activations/$DEVICE/isOnline"))
        assertFromNow(0, "activations/$DEVICE/lastSeen")

        // Setting isActive to false while home is open must lock it without a relaunch.
        activate(System.currentTimeMillis() + HOUR, isActive = false)
        idle()
        assertLocked(home)
    }

    @Test
    fun inactiveMissingOrPastExpiryLocks() {
        val seeds = listOf<() -> Unit>({ activate(System.currentTimeMillis() + HOUR, isActive = false) },
            { activate(null) }, { activate(System.currentTimeMillis() - 1) })
        for (seed in seeds) {
            // Clearing activations before each seed keeps fields from the previous case out of the
            // next one.
            security.getReference().updateChildren(mapOf("activations" to null))
            seed()
            assertLocked(launch(MainActivity::class.java))
        }
    }

    @Test
    fun countdownShowsDaysThenSecondsThenExpired() {
        // 90,090,000 ms is 1 day (86,400,000 ms) plus 3,690,000 ms, which is 1 h 1 m 30 s. With
        // more than a day left, the seconds are not shown.
        activate(System.currentTimeMillis() + 90_090_000)
        val home = launch(MainActivity::class.java)
        assertEquals("Expiry: 1d 01h 01m", countdown(home).text)
        // 3,599,000 + 900 ms is just under an hour and rounds down to 59 m 59 s, with the extra
        // 900 ms covering real time spent. idle(1_000) moves the looper clock so a delayed refresh
        // can run.
        activate(System.currentTimeMillis() + 3_599_000 + 900)
        idle(1_000)
        assertEquals("Expiry: 00h 59m 59s", countdown(home).text)
        activate(System.currentTimeMillis() + 300)
        idle()
        // Idling the looper does not move System.currentTimeMillis, so a real sleep carries the
        // time past the 300 ms expiry.
        Thread.sleep(400)
        idle(1_000)
        assertEquals("Expired", countdown(home).text)
    }

    @Test
    fun countdownClickOffersLogoutThatDeactivates() {
        activate(System.currentTimeMillis() + HOUR)
        val home = launch(MainActivity::class.java)
        countdown(home).performClick()
        val cancelled = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Logout / Reset", org.robolectric.Shadows.shadowOf(cancelled).title)
        // Cancelling must close the dialog and leave isActive true.
        cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(cancelled.isShowing)
        assertEquals(true, read(security, "activations/$DEVICE/isActive"))

        countdown(home).performClick()
        // Confirming must set both isActive and isOnline to false and lock the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(false, false), listOf("isActive", "isOnline").map { read(security, "activations/$DEVICE/$it") })
        assertLocked(home)
    }
}
