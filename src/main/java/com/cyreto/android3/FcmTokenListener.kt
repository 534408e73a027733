/*
 * Stores the Firebase instance ID token in the global FCMToken once retrieval succeeds, logging it
 * first.
 */
package com.cyreto.android3

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult

object FcmTokenListener: OnSuccessListener<InstanceIdResult> {
    override fun onSuccess(p0: InstanceIdResult?) {
        println("Init Firebase Token")
        val fcmToken = p0?.token
        println(fcmToken)
        FCMToken = p0!!.token
    }
}
