/*
 * Gives a function that fetches the activity's socket when called, not when created.
 */
package com.cyreto.android3

import com.github.nkzawa.socketio.client.Socket

fun openGameSocketRef(activity: HomeActivity): () -> Socket {
    return activity::socket
}
