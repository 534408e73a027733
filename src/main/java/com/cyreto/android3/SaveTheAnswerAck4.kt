package com.cyreto.android3

import com.github.nkzawa.socketio.client.Ack

/**
 * Stateless acknowledgement singleton; whatever the server replies with is ignored.
 */
object SaveTheAnswerAck4 : Ack {
    override fun call(vararg args: Any?) {

    }
}
