/*
 * Stand-in for Firebase Auth's phone provider (a sign-in service, not rebuilt). No SMS is sent:
 * verifyPhoneNumber makes a 6-digit code, prints it, keeps it in lastCode and reports it sent
 * on the main thread; getCredential pairs the verification id with the code typed.
 */
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {

    fun verifyPhoneNumber(phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
                          callbacks: OnVerificationStateChangedCallbacks) {
        val main = Handler(Looper.getMainLooper())
        val phone = phoneNumber.filterNot { it == ' ' || it == '-' || it == '(' || it == ')' }
        if (!phone.matches(Regex("\\+[0-9]{7,15}"))) {
            main.post { callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException(
                "The format of the phone number provided is incorrect.")) }
            return
        }
        val code = "%06d".format(random.nextInt(1000000))
        val verificationId = UUID.randomUUID().toString()
        synchronized(sent) { sent[verificationId] = Pair(phone, code) }
        lastCode = code
        println("[Firebase Auth stand-in] verification code for $phone: $code")
        main.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String?, token: ForceResendingToken?) {}
        open fun onCodeAutoRetrievalTimeOut(verificationId: String?) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        private val instance = PhoneAuthProvider()
        private val random = SecureRandom()
        private val sent = HashMap<String, Pair<String, String>>()

        /** The last code "sent" (also printed), for the person or test at the phone. */
        @Volatile
        var lastCode: String? = null
            private set

        fun getInstance(): PhoneAuthProvider = instance

        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)

        /** The phone number the credential's code was sent to, or null when the code is not that one. */
        internal fun phoneFor(credential: PhoneAuthCredential): String? = synchronized(sent) {
            sent[credential.verificationId]?.takeIf { it.second == credential.smsCode }?.first
        }

        internal fun reset() {
            synchronized(sent) { sent.clear() }
            lastCode = null
        }
    }
}

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String)
