/*
 * This is a bound mutable reference to the socket property of the GameActivity it was built with.
 * get and set read and write that activity's field directly, and name, signature and owner
 * describe the property for Kotlin reflection.
 */
package com.cyreto.android3

import com.github.nkzawa.socketio.client.Socket
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection

private class CloseGameSocketProperty(activity: GameActivity) : MutablePropertyReference0(activity) {
    override fun get() = (receiver as GameActivity).socket
    /**
     * The cast means that setting null or any value that is not a Socket throws.
     */
    override fun set(value: Any?) {
        (receiver as GameActivity).socket = value as Socket
    }

    override val name: String get() = "socket"

    override fun getSignature() = "getSocket()Lcom/github/nkzawa/socketio/client/Socket;"

    override fun getOwner() = Reflection.getOrCreateKotlinClass(GameActivity::class.java)
}
