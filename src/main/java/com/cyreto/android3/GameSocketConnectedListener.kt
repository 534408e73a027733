package com.cyreto.android3

import com.github.nkzawa.emitter.Emitter

/**
 * The game socket's connect: the first one joins the game (with the reward-ticket dialogs), any later
 * one rejoins. The 0.6.0 client fires connect after an automatic reconnect too, so this is the one
 * place that rejoins.
 */
class GameSocketConnectedListener(private val activity: GameActivity) : Emitter.Listener {
    override fun call(vararg args: Any?) {
        if (!activity.hasStartedSocket) {
            activity.hasStartedSocket = true
            activity.preJoinGame()
        } else {
            activity.userRejoinGame()
        }
    }
}
