/*
 * Checks that FirebaseRepository's two lookups each answer their callback exactly once, from what
 * the security database holds at that moment, and ignore later writes.
 */
package com.norneza.mboxtv.repository

import com.norneza.mboxtv.AppTest
import com.norneza.mboxtv.DEVICE
import org.junit.Assert.assertEquals
import org.junit.Test

class FirebaseRepositoryTest : AppTest() {

    private val repository = FirebaseRepository()

    @Test
    fun checkActivationAnswersOnceFromTheDatabase() {
        val answers = mutableListOf<Pair<Boolean, Long?>>()
        repository.checkActivation(DEVICE) { active, expiry -> answers += active to expiry }
        idle()
        activate(1234L)
        repository.checkActivation(DEVICE) { active, expiry -> answers += active to expiry }
        idle()
        activate(5678L)
        idle()
        // With no record, the answer is false and null. The 5678 write after the second answer
        // reaches neither callback, and isOnline must also end up true.
        assertEquals(listOf(false to null, true to 1234L), answers)
        assertEquals(true, read(security, "activations/$DEVICE/isOnline"))
    }

    @Test
    fun checkAppUpdateAnswersOnceFromTheDatabase() {
        val answers = mutableListOf<List<Any>>()
        repository.checkAppUpdate { code, name, url, force -> answers += listOf(code, name, url, force) }
        idle()
        security.getReference("app_settings/update").updateChildren(mapOf("versionCode" to 7, "isForceUpdate" to true))
        repository.checkAppUpdate { code, name, url, force -> answers += listOf(code, name, url, force) }
        idle()
        // When fields are missing, the answers fall back to code 0, name 1.0, an empty URL and not
        // forced.
        assertEquals(listOf(listOf(0, "1.0", "", false), listOf(7, "1.0", "", true)), answers)
    }
}
