/*
 * Stand-in for Firebase Analytics (a plain stand-in: nothing is sent). Logged events are kept in
 * memory, in order, in FirebaseAnalytics.events.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.Collections

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        events.add(Pair(name, params))
    }

    companion object {
        private val instance = FirebaseAnalytics()

        /** The events logged so far: name and parameters. */
        val events: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(ArrayList())

        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
