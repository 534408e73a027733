package com.cyreto.android3

import com.github.nkzawa.emitter.Emitter

/**
 * Only logs; it neither retries nor closes the activity.
 */
object SocketErrorListener : Emitter.Listener {
    override fun call(vararg args: Any) {
        println("=== SOCKET ERROR ===")
        println(args)

    }
}
