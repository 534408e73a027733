/*
 * Logs a socket connection timeout along with its first argument.
 */
package com.cyreto.android3

import com.github.nkzawa.emitter.Emitter

object SocketTimeoutListener : Emitter.Listener {

    override fun call(vararg args: Any) {
        println("Socket connection timeout")
        println(args[0])
    }

}
