package com.cyreto.android3.helpers

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.util.Patterns
import com.cyreto.android3.appVersion
import com.cyreto.android3.deviceModel
import com.cyreto.android3.deviceName
import com.cyreto.android3.deviceVersion
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.tapadoo.alerter.Alerter
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URI
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Shared helpers of every screen: network checks, notices, the socket set-up, JSON values,
 * show-time conversion and device details.
 */
class CyreToHelper {
    companion object {

        private const val PUSH_URL = "https://api.triviagame.example:3000/push"

        // One analytics Bundle shared by every caller, so a value put into it goes with the next event.
        private val bundle = Bundle()

        /** The server setting (system property "cyreto.server") replaces the scheme, host and port of [url]. */
        fun serverUrl(url: String): String {
            val server = System.getProperty("cyreto.server")
            if (server.isNullOrEmpty()) return url
            val uri = URI(url)
            return server.trimEnd('/') + (uri.rawPath ?: "") + (if (uri.rawQuery != null) "?" + uri.rawQuery else "")
        }

        fun isConnectingToInternet(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.activeNetworkInfo?.isConnected == true
        }

        fun isTablet(context: Context): Boolean {
            return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                    Configuration.SCREENLAYOUT_SIZE_LARGE
        }

        fun bundleInfo(): Bundle {
            bundle.putString("deviceName", deviceName)
            bundle.putString("deviceModel", deviceModel)
            bundle.putString("deviceVersion", deviceVersion)
            bundle.putString("appVersion", appVersion)
            return bundle
        }

        /** An alert with an OK button; [callback] runs when it is dismissed. Safe to call from any thread. */
        fun popUpNoti(message: String, title: String, context: Context, callback: (() -> Unit)? = null) {
            val show = Runnable {
                AlertDialog.Builder(context)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .setOnDismissListener { callback?.invoke() }
                        .show()
            }
            if (Looper.myLooper() == Looper.getMainLooper()) show.run() else Handler(Looper.getMainLooper()).post(show)
        }

        fun showNoti(message: String, colorRes: Int, activity: Activity) {
            Alerter.create(activity).setText(message).setBackgroundColorRes(colorRes).show()
        }

        fun showNoti(title: String, message: String, colorRes: Int, activity: Activity) {
            Alerter.create(activity).setTitle(title).setText(message).setBackgroundColorRes(colorRes).show()
        }

        /** A socket for [url] (after the server setting); [forceNew] gives it its own connection; [uid] goes in the query. */
        fun socketSetup(url: String, forceNew: Boolean, uid: String = ""): Socket {
            val opts = IO.Options()
            opts.forceNew = forceNew
            opts.reconnection = true
            if (uid != "") opts.query = "uid=$uid"
            return IO.socket(serverUrl(url), opts)
        }

        /** The value of [key] as text ("null" for a JSON null), or [default] when the key is missing. */
        fun getVal(obj: JSONObject, key: String, default: String): String {
            return if (obj.has(key)) obj.get(key).toString() else default
        }

        @JvmName("getValOf")
        fun JSONObject.getVal(key: String, default: String): String = getVal(this, key, default)

        private val zones = mapOf("ET" to "America/New_York", "CT" to "America/Chicago",
                "MT" to "America/Denver", "PT" to "America/Los_Angeles")

        /** A show time such as "8:15 PM CT", as today's time in the device's time zone, e.g. "9:15 PM EDT". */
        fun changeHour(time: String): String {
            val parts = time.trim().split(" ")
            if (parts.size < 3) return time
            val from = TimeZone.getTimeZone(zones[parts[2].toUpperCase(Locale.US)] ?: parts[2])
            val parser = SimpleDateFormat("h:mm a", Locale.US)
            parser.timeZone = from
            val parsed = try { parser.parse(parts[0] + " " + parts[1]) } catch (e: Exception) { null } ?: return time
            val t = Calendar.getInstance(from, Locale.US)
            t.time = parsed
            val show = Calendar.getInstance(from, Locale.US)
            show.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY))
            show.set(Calendar.MINUTE, t.get(Calendar.MINUTE))
            show.set(Calendar.SECOND, 0)
            val out = SimpleDateFormat("h:mm a z", Locale.US)
            out.timeZone = TimeZone.getDefault()
            return out.format(show.time)
        }

        @JvmName("changeHourOf")
        fun String.changeHour(): String = changeHour(this)

        fun getIPAddress(useIPv4: Boolean): String {
            try {
                for (intf in NetworkInterface.getNetworkInterfaces() ?: return "") {
                    for (addr in intf.inetAddresses) {
                        if (addr.isLoopbackAddress) continue
                        val host = addr.hostAddress ?: continue
                        val isIPv4 = host.indexOf(':') < 0
                        if (useIPv4 && isIPv4) return host
                        if (!useIPv4 && !isIPv4) return host.substringBefore('%').toUpperCase(Locale.US)
                    }
                }
            } catch (e: Exception) {
                println(e)
            }
            return ""
        }

        fun getDeviceName(): String? {
            val manufacturer = Build.MANUFACTURER ?: ""
            val model = Build.MODEL ?: return null
            val name = if (model.startsWith(manufacturer, true)) model else "$manufacturer $model"
            return name.capitalize()
        }

        /** Drops the characters # $ [ ] / from a value to be stored; dots stay, as e-mail addresses need them. */
        fun removeCharsFirebase(s: String): String = s.replace(Regex("[#$\\[\\]/]"), "")

        fun isValidEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

        fun dpToPx(dp: Int): Int = Math.round(dp * Resources.getSystem().displayMetrics.density)

        /** Sends a push message to another user through the push endpoint (POST JSON), off the UI thread. */
        fun sendMsgToUser(uid: String, uuid: String, title: String, message: String) {
            val body = JSONObject().put("uid", uid).put("uuid", uuid).put("title", title).put("message", message)
            Thread {
                try {
                    val conn = URL(serverUrl(PUSH_URL)).openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                    println("PUSH SENT: " + conn.responseCode)
                    conn.disconnect()
                } catch (e: Exception) {
                    println(e)
                }
            }.start()
        }
    }
}
