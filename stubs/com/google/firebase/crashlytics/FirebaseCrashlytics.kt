// Stand-in for com.google.firebase:firebase-crashlytics, which is not available here: exceptions
// and custom keys are only logged, nothing is reported anywhere.
package com.google.firebase.crashlytics

import android.util.Log

/**
 * One shared instance writes to Logcat under tag Crashlytics: exceptions as warnings, messages and
 * keys as debug lines.
 */
class FirebaseCrashlytics private constructor() {

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "recordException", throwable)
    }

    fun setCustomKey(key: String, value: Boolean) = log(key, value)

    fun setCustomKey(key: String, value: String) = log(key, value)

    fun setCustomKey(key: String, value: Int) = log(key, value)

    fun setCustomKey(key: String, value: Long) = log(key, value)

    fun setUserId(identifier: String) = log("userId", identifier)

    fun log(message: String) {
        Log.d(TAG, message)
    }

    private fun log(key: String, value: Any) {
        Log.d(TAG, "$key = $value")
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
