/*
 * Decides whether the app runs on an emulator by checking Build fields for markers that emulators
 * report, returning true as soon as any one matches.
 */
package com.cyreto.android3

import android.content.Context
import android.os.Build

/** Tells an emulator from a real device by the build properties that emulators report. */
object EmulatorDetector {

    fun isEmulator(context: Context): Boolean {
        // Each Build field falls back to an empty string, so a null value fails its tests instead
        // of throwing.
        val fingerprint = Build.FINGERPRINT ?: ""
        val model = Build.MODEL ?: ""
        val product = Build.PRODUCT ?: ""
        val hardware = Build.HARDWARE ?: ""
        // The checks are or-ed, so hardware "ranchu" alone returns true even with a real-looking
        // fingerprint.
        return fingerprint.startsWith("generic")
                || fingerprint.startsWith("unknown")
                || fingerprint.contains("/sdk_gphone")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for x86")
                || (Build.MANUFACTURER ?: "").contains("Genymotion")
                || ((Build.BRAND ?: "").startsWith("generic") && (Build.DEVICE ?: "").startsWith("generic"))
                || product in setOf("sdk", "google_sdk", "sdk_x86", "sdk_google", "vbox86p")
                || product.startsWith("sdk_gphone")
                || hardware == "goldfish" || hardware == "ranchu" || hardware == "vbox86"
    }
}
