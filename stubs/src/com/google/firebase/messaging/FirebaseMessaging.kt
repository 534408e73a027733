/*
 * Stand-in for Firebase Cloud Messaging (a plain stand-in: no push arrives). It records the
 * auto-init setting and the topics subscribed to.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Collections

class FirebaseMessaging private constructor() {
    @Volatile
    var isAutoInitEnabled = false

    /** The topics subscribed to. */
    val topics: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(topic)
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance(): FirebaseMessaging = instance
    }
}
