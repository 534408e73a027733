/*
 * Socket.IO acknowledgement callback that ignores every argument it receives.
 */
package com.cyreto.android3

import com.github.nkzawa.socketio.client.Ack

object WrongAnswerAck : Ack {
    override fun call(vararg args: Any?) {

    }
}
