/*
 * Wraps two Firebase Realtime Database instances. The first holds the channel and movie catalogs.
 * The second holds update settings, activation codes and one activation record per device.
 * Catalog, update and activation reads either attach a persistent listener or read once. A
 * persistent listener is returned so the caller can later pass it to the matching remove method
 * for the same path. Activation reads a code node, turns its hour count into an expiry time, then
 * writes the code and device records in one multi-path update. Every read reports failure through
 * its normal callback with fallback values rather than by throwing.
 */
package com.norneza.mboxtv.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.norneza.mboxtv.models.Channel
import com.norneza.mboxtv.models.Movie

/**
 * Keeps no mutable state of its own. Each call builds fresh references, and getInstance returns
 * one shared instance per URL, so several repositories use the same database objects.
 */
class FirebaseRepository {

    // ১. কন্টেন্ট এবং ইউজার কন্ট্রোল ডাটাবেস
    private val contentDatabase = FirebaseDatabase.getInstance("https://content-db.example")

    // ২. সিকিউরিটি এবং পেমেন্ট ডাটাবেস
    internal val securityDatabase = FirebaseDatabase.getInstance("https://security-db.example")

    // চ্যানেল লোড করার ফাংশন
    fun fetchChannels(callback: (List<Channel>) -> Unit): ValueEventListener {
        // This path must match the one in removeChannelsListener, because a listener is only
        // detached from the location it was added to.
        val ref = contentDatabase.getReference("live_tv_channels")
        // addValueEventListener returns the listener it was given, which hands the caller the
        // handle for removal. It fires once with the current data and again after every change
        // under the node.
        return ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val list = mutableListOf<Channel>()
                // Children arrive in the snapshot's key order, and a child whose value maps to
                // null is skipped rather than added.
                for (data in snapshot.children) {
                    val channel = data.getValue(Channel::class.java)
                    if (channel != null) list.add(channel)
                }
                // Each change delivers a complete new list, so the receiver should replace what it
                // showed before instead of appending.
                callback(list)
            }
            // A cancelled read, such as a permission denial, is reported as an empty list, just
            // like a catalog with no entries.
            override fun onCancelled(error: DatabaseError) { callback(emptyList()) }
        })
    }

    // মুভি লোড করার ফাংশন
    fun fetchMovies(callback: (List<Movie>) -> Unit): ValueEventListener {
        // Same pattern as fetchChannels, on the movies node: null entries are skipped and
        // cancellation yields an empty list.
        val ref = contentDatabase.getReference("movies_series_db")
        return ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val list = mutableListOf<Movie>()
                for (data in snapshot.children) {
                    val movie = data.getValue(Movie::class.java)
                    if (movie != null) list.add(movie)
                }
                callback(list)
            }
            override fun onCancelled(error: DatabaseError) { callback(emptyList()) }
        })
    }

    /**
     * Needs the exact object returned by fetchChannels; a different listener instance on the same
     * path is not removed.
     */
    fun removeChannelsListener(listener: ValueEventListener) {
        contentDatabase.getReference("live_tv_channels").removeEventListener(listener)
    }

    fun removeMoviesListener(listener: ValueEventListener) {
        contentDatabase.getReference("movies_series_db").removeEventListener(listener)
    }

    // --- আপডেট চেক ---
    fun listenAppUpdate(callback: (versionCode: Int, versionName: String, updateUrl: String, isForceUpdate: Boolean) -> Unit): ValueEventListener {
        // The node is read through four children: versionCode, versionName, updateUrl and
        // isForceUpdate.
        val updateRef = securityDatabase.getReference("app_settings/update")

        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    // Fallbacks apply per field. A node holding only versionName reports code 1,
                    // that name, an empty URL and no forced update.
                    val code = snapshot.child("versionCode").getValue(Int::class.java) ?: 1
                    val name = snapshot.child("versionName").getValue(String::class.java) ?: "1.0"
                    val url = snapshot.child("updateUrl").getValue(String::class.java) ?: ""
                    // DB থেকে forceUpdate পড়া হচ্ছে
                    val forceUpdate = snapshot.child("isForceUpdate").getValue(Boolean::class.java) ?: false

                    callback(code, name, url, forceUpdate)
                } else {
                    // A missing node reports version code 0, unlike the 1 used when the node
                    // exists but lacks versionCode, so callers can tell the two cases apart.
                    callback(0, "1.0", "", false)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // Cancellation gives the same values as a missing node.
                callback(0, "1.0", "", false)
            }
        }

        updateRef.addValueEventListener(listener)
        // Returned so removeUpdateListener can detach it from app_settings/update.
        return listener
    }

    fun removeUpdateListener(listener: ValueEventListener) {
        securityDatabase.getReference("app_settings/update").removeEventListener(listener)
    }

    /**
     * One-shot form of listenAppUpdate with identical fallbacks; the listener detaches itself
     * after one delivery, so there is nothing to remove.
     */
    fun checkAppUpdate(callback: (versionCode: Int, versionName: String, updateUrl: String, isForceUpdate: Boolean) -> Unit) {
        val updateRef = securityDatabase.getReference("app_settings/update")
        updateRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    // ইনটিজার হিসেবে ভার্সন কোড পড়া হচ্ছে
                    val code = snapshot.child("versionCode").getValue(Int::class.java) ?: 1
                    val name = snapshot.child("versionName").getValue(String::class.java) ?: "1.0"
                    val url = snapshot.child("updateUrl").getValue(String::class.java) ?: ""
                    val forceUpdate = snapshot.child("isForceUpdate").getValue(Boolean::class.java) ?: false

                    callback(code, name, url, forceUpdate)
                } else {
                    callback(0, "1.0", "", false)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                callback(0, "1.0", "", false)
            }
        })
    }

    // --- প্রিমিয়াম কোড এবং ডিভাইস লিস্টেনার (Real-time) ---
    fun listenActivation(deviceId: String, callback: (Boolean, Long?) -> Unit): ValueEventListener {
        // Each device has its own record under activations, addressed by deviceId.
        val deviceRef = securityDatabase.getReference("activations").child(deviceId)

        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    val isActive = snapshot.child("isActive").getValue(Boolean::class.java) ?: false
                    // expiryTime may be null and is passed to the callback unchanged. Only
                    // isActive decides whether the online status is written.
                    val expiryTime = snapshot.child("expiryTime").getValue(Long::class.java)

                    Log.d("FirebaseRepository", "Activation update for $deviceId: active=$isActive, expiry=$expiryTime")

                    if (isActive) {
                        // একটিভ হলে অনলাইন স্ট্যাটাস আপডেট করুন
                        val updates = mapOf(
                            "lastSeen" to com.google.firebase.database.ServerValue.TIMESTAMP,
                            "isOnline" to true
                        )
                        // Only active records are touched: lastSeen takes the server's clock via
                        // ServerValue.TIMESTAMP, and isOnline becomes true.
                        deviceRef.updateChildren(updates)
                        // The onDisconnect write is queued on the server, so isOnline returns to
                        // false when this client's connection drops, even if the app is killed. It
                        // is queued again on each active snapshot.
                        deviceRef.child("isOnline").onDisconnect().setValue(false)
                    }

                    callback(isActive, expiryTime)
                } else {
                    Log.d("FirebaseRepository", "No activation data for $deviceId")
                    // A device with no record is reported as inactive with no expiry.
                    callback(false, null)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e("FirebaseRepository", "Activation listener cancelled: ${error.message}")
                callback(false, null)
            }
        }

        deviceRef.addValueEventListener(listener)
        return listener
    }

    // লিসেনার মুছে ফেলার ফাংশন
    fun removeActivationListener(deviceId: String, listener: ValueEventListener) {
        // The deviceId and listener must be the same pair that was passed to and returned from
        // listenActivation.
        securityDatabase.getReference("activations").child(deviceId).removeEventListener(listener)
    }

    // --- প্রিমিয়াম কোড এবং ডিভাইস চেকিং (One-time) ---
    fun checkActivation(deviceId: String, callback: (Boolean, Long?) -> Unit) {
        val deviceRef = securityDatabase.getReference("activations").child(deviceId)
        // Runs the same read and online-status writes as listenActivation, but only once.
        deviceRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    val isActive = snapshot.child("isActive").getValue(Boolean::class.java) ?: false
                    val expiryTime = snapshot.child("expiryTime").getValue(Long::class.java)

                    Log.d("FirebaseRepository", "Check activation for $deviceId: active=$isActive, expiry=$expiryTime")

                    if (isActive) {
                        // ডিভাইসটি অনলাইন হিসেবে চিহ্নিত করুন (Last Seen এবং Status আপডেট)
                        val updates = mapOf(
                            "lastSeen" to com.google.firebase.database.ServerValue.TIMESTAMP,
                            "isOnline" to true
                        )
                        deviceRef.updateChildren(updates)

                        // ডিভাইস অফলাইন হয়ে গেলে স্ট্যাটাস অটোমেটিক পরিবর্তন করুন
                        deviceRef.child("isOnline").onDisconnect().setValue(false)
                    }

                    callback(isActive, expiryTime)
                } else {
                    Log.d("FirebaseRepository", "No activation data for $deviceId")
                    callback(false, null)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                // Unlike listenActivation, cancellation here is not logged.
                callback(false, null)
            }
        })
    }

    // ডিভাইস লগ-আউট করার ফাংশন
    fun logoutDevice(deviceId: String, callback: (Boolean) -> Unit) {
        // Only three children change. expiryTime, code and deviceId stay in the record.
        val deviceRef = securityDatabase.getReference("activations").child(deviceId)

        // isActive এবং isOnline দুটোই false হবে
        val updates = mapOf(
            "isActive" to false,
            "isOnline" to false,
            "lastSeen" to com.google.firebase.database.ServerValue.TIMESTAMP
        )

        // The callback waits for the server's answer; task.isSuccessful is false if the write is
        // rejected.
        deviceRef.updateChildren(updates)
            .addOnCompleteListener { task ->
                callback(task.isSuccessful)
            }
    }

    fun activateDevice(deviceId: String, code: String, callback: (Boolean, String?) -> Unit) {
        // The entered code string is used directly as the key under codes.
        val codesRef = securityDatabase.getReference("codes").child(code)

        codesRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    // A missing isUsed counts as unused, and a missing usedBy counts as an empty
                    // string.
                    val isUsed = snapshot.child("isUsed").getValue(Boolean::class.java) ?: false
                    val usedBy = snapshot.child("usedBy").getValue(String::class.java) ?: ""

                    var durationHours = 0.0
                    try {
                        // The database returns whole numbers as Long and fractional ones as
                        // Double, so 2 becomes 2.0 and 1.5 stays 1.5. Anything else, such as a
                        // string, yields 0.0 and is rejected below.
                        val durationValue = snapshot.child("durationHours").value
                        // Long, Double বা Int টাইপ হ্যান্ডেল করা হচ্ছে
                        when (durationValue) {
                            is Long -> durationHours = durationValue.toDouble()
                            is Double -> durationHours = durationValue
                            is Int -> durationHours = durationValue.toDouble()
                            else -> durationHours = 0.0
                        }
                    } catch (e: Exception) {
                        durationHours = 0.0
                    }

                    Log.d("FirebaseRepository", "Found code $code: isUsed=$isUsed, usedBy=$usedBy, durationHours=$durationHours")

                    // A code already used by this same device passes. Re-entering it reactivates
                    // the device with a new expiry counted from now.
                    if (isUsed && usedBy != deviceId) {
                        callback(false, "This code is already used by another device!")
                        return
                    }

                    // ডুরেশন ০ বা তার কম হলে এরর
                    if (durationHours <= 0.0) {
                        callback(false, "Invalid code duration in database!")
                        return
                    }

                    // Converts hours to milliseconds: 1.5 hours is 1.5 × 3,600,000 = 5,400,000 ms,
                    // and toLong drops any fraction of a millisecond.
                    val durationMs = (durationHours * 60 * 60 * 1000).toLong()
                    // The expiry is based on the device clock, while lastSeen uses the server
                    // clock.
                    val expiryTime = System.currentTimeMillis() + durationMs

                    Log.d("FirebaseRepository", "Activating $deviceId with code $code. Expiry: $expiryTime")

                    // This map replaces the whole activation record, so any other children it held
                    // are dropped.
                    val activationData = mapOf(
                        "isActive" to true,
                        "expiryTime" to expiryTime,
                        "code" to code,
                        "deviceId" to deviceId,
                        "lastSeen" to com.google.firebase.database.ServerValue.TIMESTAMP,
                        "isOnline" to true
                    )

                    // The paths are relative to the database root. Marking the code used and
                    // writing the activation therefore happen in one atomic update: either all
                    // succeed or none do.
                    val updates = hashMapOf<String, Any>(
                        "codes/$code/isUsed" to true,
                        "codes/$code/usedBy" to deviceId,
                        "activations/$deviceId" to activationData
                    )

                    // Success is reported only after the server accepts the whole update.
                    securityDatabase.getReference().updateChildren(updates).addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Log.d("FirebaseRepository", "Activation successful in DB")
                            callback(true, null)
                        } else {
                            Log.e("FirebaseRepository", "Activation failed in DB: ${task.exception?.message}")
                            callback(false, "Activation failed. Try again.")
                        }
                    }
                } else {
                    Log.d("FirebaseRepository", "Code $code does not exist")
                    // The code key was not found.
                    callback(false, "Invalid Activation Code!")
                }
            }
            override fun onCancelled(error: DatabaseError) {
                // Network or permission failures while reading the code produce a generic
                // connection message.
                callback(false, "Connection Error!")
            }
        })
    }
}
