/*
 * Tests the update prompt that home shows from app_settings/update. A versionCode above the app's
 * own brings up a dialog whose Update button opens updateUrl. A forced update hides Later and
 * cannot be cancelled, and a publish that arrives while a prompt is up adds no second dialog.
 */
package com.norneza.mboxtv

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class UpdateTest : AppTest() {

    /**
     * versionName is derived as "<code>.0", so version 2 shows as 2.0.
     */
    private fun publish(versionCode: Int, isForceUpdate: Boolean = false) = security.getReference("app_settings/update")
        .updateChildren(mapOf("versionCode" to versionCode, "versionName" to "$versionCode.0",
            "updateUrl" to "https://example.com/mbox.apk", "isForceUpdate" to isForceUpdate))

    private fun openHome(): MainActivity {
        activate(System.currentTimeMillis() + HOUR)
        return launch(MainActivity::class.java)
    }

    @Test
    fun newerVersionPromptsAndUpdateOpensTheLink() {
        publish(2)
        openHome()
        val dialog = ShadowDialog.getShownDialogs().single()
        assertEquals("New update (2.0) is available!", dialog.findViewById<TextView>(R.id.update_message).text)
        dialog.findViewById<Button>(R.id.btn_update).performClick()
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://example.com/mbox.apk"), view.action to view.data)

        // checkActivities(true) makes a start fail when nothing resolves the intent, so the second
        // Update click must fall back to the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        dialog.findViewById<Button>(R.id.btn_update).performClick()
        assertEquals("Could not open link", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<Button>(R.id.btn_later).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun onlyHigherVersionsPromptForcedOnesCannotBePutOffAndPromptsDoNotStack() {
        publish(1)
        openHome()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        publish(3, isForceUpdate = true)
        idle()
        publish(4, isForceUpdate = true)
        idle()
        // Only the first forced prompt, for 3.0, is shown; version 4 arrives while it is up and
        // adds no dialog.
        val dialog = ShadowDialog.getShownDialogs().single()
        assertEquals("New update (3.0) is available!", dialog.findViewById<TextView>(R.id.update_message).text)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btn_later).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
    }
}
