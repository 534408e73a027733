/*
 * Stand-in for Firebase Remote Config (a plain stand-in: nothing is fetched). It records the
 * settings and the defaults resource the app sets.
 */
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    var configSettings: FirebaseRemoteConfigSettings? = null
        private set
    var defaultsResource: Int? = null
        private set

    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
        configSettings = settings
    }

    fun setDefaults(resourceId: Int) {
        defaultsResource = resourceId
    }

    companion object {
        private val instance = FirebaseRemoteConfig()

        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

class FirebaseRemoteConfigSettings private constructor(val isDeveloperModeEnabled: Boolean) {
    class Builder {
        private var developerMode = false

        fun setDeveloperModeEnabled(enabled: Boolean) = apply { developerMode = enabled }

        fun build() = FirebaseRemoteConfigSettings(developerMode)
    }
}
