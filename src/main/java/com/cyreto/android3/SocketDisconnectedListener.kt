/*
 * Logs a socket disconnect and its first argument to standard output.
 */
package com.cyreto.android3

import com.github.nkzawa.emitter.Emitter

object SocketDisconnectedListener : Emitter.Listener {

    override fun call(vararg args: Any) {
        println("Socket Disconnected")
        println(args[0])
    }

}
