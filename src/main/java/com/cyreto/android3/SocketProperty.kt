/*
 * A property reference to a SinglePlayActivity's socket. get and set read and write through the
 * bound receiver, and name, signature and owner describe the property for reflection.
 */
package com.cyreto.android3

import com.github.nkzawa.socketio.client.Socket
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/*
Property reference to the socket of a SinglePlayActivity
 */

class SocketProperty(activity: SinglePlayActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as SinglePlayActivity).socket
    }

    /**
     * The cast to Socket throws for null or for any other type.
     */
    override fun set(value: Any?) {
        (receiver as SinglePlayActivity).socket = value as Socket
    }

    override fun getSignature(): String {
        return "getSocket()Lcom/github/nkzawa/socketio/client/Socket;"
    }

    override val name: String
        get() = "socket"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(SinglePlayActivity::class.java)
    }

}
