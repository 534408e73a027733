/*
 * Logs a socket event error and prints the first argument it receives.
 */
package com.cyreto.android3

import com.github.nkzawa.emitter.Emitter

object SocketEventErrorListener : Emitter.Listener {

    override fun call(vararg args: Any) {
        println("Socket event error")
        println(args[0])
        println(args[0].toString())
    }

}
