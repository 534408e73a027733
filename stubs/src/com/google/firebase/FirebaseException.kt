/*
 * Stand-in for the Firebase core exceptions (no support-library-era Firebase is served).
 * Only what the app names: the base exception and the quota error its phone sign-up tells apart.
 */
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)

class FirebaseTooManyRequestsException(message: String) : FirebaseException(message)
