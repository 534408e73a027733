package com.cyreto.android3

import com.github.nkzawa.emitter.Emitter

/*
As soon as the socket has connected, request the game and attach a listener that closes this activity on go_home
 */
class SocketConnectedListener(private val activity: SinglePlayActivity) : Emitter.Listener {
    override fun call(vararg args: Any) {
        println("=== SOCKET CONNECTED ===")
        activity.getGame()
        // Each connect event registers another go_home handler; any of them finishes the activity.
        activity.socket.on("go_home", Emitter.Listener {
            activity.finish()
        })
    }
}
