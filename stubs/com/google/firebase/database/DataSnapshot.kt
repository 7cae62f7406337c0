// Stand-in for the Firebase Realtime Database client: snapshots, listeners, errors, ServerValue.
package com.google.firebase.database

class DataSnapshot internal constructor(val value: Any?) {

    fun exists(): Boolean = value != null

    fun child(path: String): DataSnapshot = DataSnapshot(valueAt(value, segments(path)))

    /** Children in Firebase's key order: integer keys by number first, then the rest by text. */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>).orEmpty().entries
            .sortedWith(compareBy({ it.key.toString().toIntOrNull() ?: Int.MAX_VALUE }, { it.key.toString() }))
            .map { DataSnapshot(it.value) }

    /** Converts the node by Gson: numbers to the asked type, objects to classes by property name. */
    fun <T> getValue(valueType: Class<T>): T? = value?.let { gson.fromJson(gson.toJsonTree(it), valueType) }
}

class DatabaseError internal constructor(val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

object ServerValue {
    /** Replaced by the time of the write, in milliseconds. */
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")
}
