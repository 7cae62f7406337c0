// Stand-in for the Firebase Realtime Database client and its server: no registry here serves
// them. Each database URL is one JSON-like tree in this process, loaded at the start from
// <folder>/<host of the URL>.json when the system property firebase.stub.data names a folder.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.io.File
import java.net.URI

internal val gson: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

internal fun segments(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

internal fun valueAt(node: Any?, path: List<String>): Any? =
    path.fold(node) { current, key -> (current as? Map<*, *>)?.get(key) }

/** Events reach listeners on the main thread after the call that caused them returns. */
internal fun postToMain(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

class FirebaseDatabase private constructor(host: String) {

    private var root: Any? = System.getProperty("firebase.stub.data")
        ?.let { File(it, "$host.json") }?.takeIf { it.isFile }
        ?.let { tidy(gson.fromJson(it.readText(), Any::class.java)) }
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()

    fun getReference(): DatabaseReference = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, segments(path))

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        val entry = path to listener
        listeners += entry
        deliver(entry, valueAt(root, path))
    }

    internal fun once(path: List<String>, listener: ValueEventListener) {
        val snapshot = DataSnapshot(valueAt(root, path))
        postToMain { listener.onDataChange(snapshot) }
    }

    internal fun remove(path: List<String>, listener: ValueEventListener) {
        listeners.remove(path to listener)
    }

    /** Applies all entries together, then tells each listener whose data changed. */
    internal fun update(base: List<String>, values: Map<String, Any?>) {
        val watched = listeners.toList()
        val before = watched.map { valueAt(root, it.first) }
        for ((key, value) in values) root = put(root, base + segments(key), tidy(value))
        watched.forEachIndexed { i, entry ->
            val after = valueAt(root, entry.first)
            if (after != before[i]) deliver(entry, after)
        }
    }

    private fun deliver(entry: Pair<List<String>, ValueEventListener>, value: Any?) {
        val snapshot = DataSnapshot(value)
        postToMain { if (entry in listeners) entry.second.onDataChange(snapshot) }
    }

    /** Returns a copy of [node] with [value] at [path]; empty nodes disappear, as in Firebase. */
    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val map = LinkedHashMap<String, Any?>()
        (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v }
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    /**
     * Brings a written value into the tree's form: numbers as Long or Double, lists as maps by
     * index, ServerValue.TIMESTAMP as the current time, no null or empty nodes.
     */
    private fun tidy(value: Any?): Any? {
        val plain = if (value == null || value is Map<*, *> || value is List<*>) value
            else gson.fromJson(gson.toJsonTree(value), Any::class.java)
        return when (plain) {
            ServerValue.TIMESTAMP -> System.currentTimeMillis()
            is Map<*, *> -> plain.entries.mapNotNull { (k, v) -> tidy(v)?.let { k.toString() to it } }
                .toMap(LinkedHashMap()).ifEmpty { null }
            is List<*> -> tidy(plain.withIndex().associate { (i, v) -> i.toString() to v })
            else -> plain
        }
    }

    companion object {
        private val instances = mutableMapOf<String, FirebaseDatabase>()

        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase =
            instances.getOrPut(url) { FirebaseDatabase(URI(url).host) }
    }
}
