/*
 * Socket.io acknowledgement that does nothing and discards any arguments the server sends back.
 */
package com.cyreto.android3

import com.github.nkzawa.socketio.client.Ack

object BonusTicketsAck : Ack {
    override fun call(vararg args: Any) {}
}
