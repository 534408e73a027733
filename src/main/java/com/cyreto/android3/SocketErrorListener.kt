/*
 * Two listeners that only log socket errors: one prints the first argument, and the single-play
 * one prints the args array it receives.
 */
package com.cyreto.android3

import com.github.nkzawa.emitter.Emitter

object SocketErrorListener : Emitter.Listener {

    override fun call(vararg args: Any) {
        println("Socket connection error")
        println(args[0])
    }

}

object SinglePlaySocketErrorListener : Emitter.Listener {
    override fun call(vararg args: Any) {
        println("=== SOCKET ERROR ===")
        println(args)

    }
}
