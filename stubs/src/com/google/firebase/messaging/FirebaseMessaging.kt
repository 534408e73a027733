/*
 * Stand-in for Firebase Cloud Messaging (a plain stand-in: no push arrives). It records the
 * auto-init setting; topic subscriptions succeed and are not kept.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    @Volatile
    var isAutoInitEnabled = false

    fun subscribeToTopic(topic: String): Task<Void> = Tasks.forResult(null)

    companion object {
        private val instance = FirebaseMessaging()

        fun getInstance(): FirebaseMessaging = instance
    }
}
