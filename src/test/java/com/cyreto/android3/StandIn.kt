package com.cyreto.android3

import android.graphics.Rect
import android.os.Looper
import android.view.View
import com.cyreto.android3.server.StandInServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Test support: runs the stand-in server (stubs/server) for the app's sockets and HTTP calls, points the
 * app at it through the system property "cyreto.server", and waits on Robolectric's main looper.
 */
object StandIn {
    private var current: StandInServer? = null

    /** The running server (one per JVM: start() reuses it). */
    val server: StandInServer
        get() = current ?: throw IllegalStateException("StandIn.start() first")

    /** Starts the server with this data (or gives the running one the new data and clears its records). */
    fun start(data: String = "{}"): StandInServer {
        val s = current?.also { it.data(data) } ?: StandInServer(data).start(0).also { current = it }
        System.setProperty("cyreto.server", s.baseUrl())
        return s
    }

    fun start(data: JSONObject): StandInServer = start(data.toString())

    /** Stops the server (in the background: Netty takes ~2 s to wind down); the next start() makes a new one. */
    fun stop() {
        val s = current ?: return
        current = null
        System.clearProperty("cyreto.server")
        Thread { s.stop() }.start()
    }

    /**
     * Runs the main looper's due tasks until the condition holds, sleeping a little between rounds so that
     * socket and HTTP threads can work; fails after timeoutMs of real time. Delayed posts need advance().
     */
    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
            Thread.sleep(20)
        }
    }

    /** Lets ms of real time pass while running the main looper's due tasks (for things that must not happen). */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The view has room and can be brought whole onto the screen, scrolling where its layout scrolls. */
    fun onScreen(v: View): Boolean {
        v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
        shadowOf(Looper.getMainLooper()).idle()
        val r = Rect()
        return v.getGlobalVisibleRect(r) && r.width() == v.width && r.height() == v.height
    }

    /** Moves Robolectric's clock on by ms, running the posts that fall due (postDelayed, animations). */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
