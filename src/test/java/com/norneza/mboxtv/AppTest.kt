/*
 * Shared base for the app's Robolectric tests. Before each test it empties the content and
 * security databases and sets ANDROID_ID. It launches activities through controllers that it
 * destroys after the test, and it offers helpers to seed an activation, read a path, check
 * timestamps, take started intents and collect views. Database listeners are called through
 * main-looper posts, so helpers that expect an answer run idle() after the call, and tests must do
 * the same after their own writes.
 */
package com.norneza.mboxtv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

const val DEVICE = "a1b2c3d4e5f60718"
/**
 * One hour in milliseconds: 60 × 60 × 1000.
 */
const val HOUR = 3_600_000L

/** Runs the app's activities under Robolectric on a device with ANDROID_ID [DEVICE] and empty databases. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
abstract class AppTest {
    /**
     * getInstance returns one instance per URL. Every test class therefore shares these two trees
     * and depends on emptyDatabases to reset them.
     */
    val content: FirebaseDatabase = FirebaseDatabase.getInstance("https://content-db.example")
    val security: FirebaseDatabase = FirebaseDatabase.getInstance("https://security-db.example")
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun emptyDatabases() {
        // Null values delete whole subtrees, so each test starts with these nodes absent.
        content.getReference().updateChildren(mapOf("live_tv_channels" to null, "movies_series_db" to null))
        security.getReference().updateChildren(mapOf("codes" to null, "activations" to null, "app_settings" to null))
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, DEVICE)
    }

    @After
    fun closeActivities() = controllers.forEach { it.destroy() }

    fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent()): T {
        val controller = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type))
        controllers += controller
        // setup() brings the activity to resumed. The idle() that follows runs any posted database
        // answers before the test looks at the screen.
        return controller.setup().get().also { idle() }
    }

    /**
     * With ms at 0 it runs only what is already due. A positive ms also moves the main looper's
     * clock forward, which fires delayed posts.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A null expiryTime deletes that field rather than storing null.
     */
    fun activate(expiryTime: Long?, isActive: Boolean = true) =
        security.getReference("activations/$DEVICE").updateChildren(mapOf("isActive" to isActive, "expiryTime" to expiryTime))

    /**
     * The answer is posted to the main looper, so value stays null until idle() runs it. A path
     * that does not exist also returns null.
     */
    fun read(db: FirebaseDatabase, path: String): Any? {
        var value: Any? = null
        db.getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return value
    }

    /** Asserts that [path] holds a time [ms] from now, give or take the test's own run time. */
    fun assertFromNow(ms: Long, path: String) =
        assertEquals((System.currentTimeMillis() + ms).toDouble(), (read(security, path) as Long).toDouble(), 2_000.0)

    /**
     * Each call removes one intent from the queue, so a second call sees the next start or null.
     */
    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Every view under [root] with [id], in layout order. */
    fun views(root: View, id: Int): List<View> = when {
        root.id == id -> listOf(root)
        // Searches depth-first, taking children in index order. A ViewGroup that matches is
        // returned without searching inside it.
        root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), id) }
        else -> emptyList()
    }
}
