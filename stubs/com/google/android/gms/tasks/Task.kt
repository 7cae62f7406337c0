// Stand-in for the Google Play services Task that the Firebase Realtime Database client returns.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<TResult> internal constructor(val isSuccessful: Boolean, val exception: Exception?) {

    /** The listener runs on the main thread once the call that added it has returned. */
    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener.onComplete(this) }
        return this
    }
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
