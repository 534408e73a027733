/*
 * Returns a bound reference that reads the activity's socket each time it is invoked.
 */
package com.cyreto.android3

import com.github.nkzawa.socketio.client.Socket

fun onStopSocketRef(activity: HomeActivity): () -> Socket {
    return activity::socket
}
