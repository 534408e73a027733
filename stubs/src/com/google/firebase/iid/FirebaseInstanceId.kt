/*
 * Stand-in for Firebase Instance ID (a plain stand-in): the token is a random UUID made once per
 * install (here, once per process).
 */
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    private val result = InstanceIdResult(UUID.randomUUID().toString())

    /** The token, delivered like Firebase's on the main thread. */
    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)

    companion object {
        private val instance = FirebaseInstanceId()

        fun getInstance(): FirebaseInstanceId = instance
    }
}

class InstanceIdResult internal constructor(val token: String)
