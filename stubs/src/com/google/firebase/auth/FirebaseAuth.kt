/*
 * Stand-in for Firebase Auth (a sign-in service, not rebuilt; no support-library-era Firebase is served).
 * One user can be signed in per process, through a phone credential made by PhoneAuthProvider
 * (the code it printed) or, in tests only, directly with signInForTest.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.MessageDigest

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Signs in when the credential's code is the one sent for its verification id; the uid follows from the phone number. */
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val phone = PhoneAuthProvider.phoneFor(credential)
            ?: return Tasks.forException(FirebaseAuthInvalidCredentialsException(
                "The sms verification code used to create the phone auth credential is invalid."))
        val digest = MessageDigest.getInstance("SHA-1").digest(phone.toByteArray())
        val user = FirebaseUser(digest.joinToString("") { "%02x".format(it) }.take(28))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    /** Test only: signs [uid] in without a code. */
    fun signInForTest(uid: String) {
        currentUser = FirebaseUser(uid)
    }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance

        /** Test only: signs out and forgets the codes sent. */
        fun resetForTest() {
            instance.signOut()
            PhoneAuthProvider.reset()
        }
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)
