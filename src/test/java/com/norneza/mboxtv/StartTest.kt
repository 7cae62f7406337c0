/*
 * Launches the activity that the package's leanback launch intent names, as a TV launcher would.
 * It checks that this is MainActivity and that, with no activation, it starts ActivationActivity.
 */
package com.norneza.mboxtv

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {

    @Test
    fun launcherOpensHomeWhichHandsAnInactiveDeviceToActivation() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLeanbackLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        launch(Class.forName(launcher.component!!.className) as Class<Activity>, launcher)
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        assertEquals(ActivationActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
