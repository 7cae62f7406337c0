// Stand-in for the Firebase Realtime Database client: a path into a FirebaseDatabase's tree.
package com.google.firebase.database

import com.google.android.gms.tasks.Task

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    fun child(pathString: String): DatabaseReference = DatabaseReference(database, path + segments(pathString))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = database.once(path, listener)

    fun removeEventListener(listener: ValueEventListener) = database.remove(path, listener)

    /** Keys may be deep paths; a null value removes the node. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        database.update(path, update)
        return Task(true, null)
    }

    fun onDisconnect(): OnDisconnect = OnDisconnect()
}

/** Nothing disconnects in this process, so the write is accepted and never made. */
class OnDisconnect internal constructor() {
    fun setValue(value: Any?): Task<Void> = Task(true, null)
}
