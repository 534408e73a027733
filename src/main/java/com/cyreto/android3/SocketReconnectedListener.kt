/*
 * Socket listener that ignores its arguments and only prints a reconnect message.
 */
package com.cyreto.android3

import com.github.nkzawa.emitter.Emitter

object SocketReconnectedListener : Emitter.Listener {
    override fun call(vararg args: Any) {
        println("=== SOCKET RECONNECTED ===")

    }
}
