/*
 * Stand-in for Firebase Remote Config (a plain stand-in: nothing is fetched). It takes the
 * settings and the defaults resource the app sets, and keeps none.
 */
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
    }

    fun setDefaults(resourceId: Int) {
    }

    companion object {
        private val instance = FirebaseRemoteConfig()

        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        fun setDeveloperModeEnabled(enabled: Boolean) = this

        fun build() = FirebaseRemoteConfigSettings()
    }
}
