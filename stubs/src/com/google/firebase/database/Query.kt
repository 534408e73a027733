/*
 * Stand-in for Firebase Realtime Database queries and references (see FirebaseDatabase.kt):
 * a path into the in-memory tree, with the orderByChild(..).equalTo(..) filter the app uses.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

open class Query internal constructor(
    internal val path: List<String>,
    private val orderBy: List<String>? = null,
    private val filtered: Boolean = false,
    private val equal: String? = null
) {
    fun orderByChild(path: String): Query = Query(this.path, Tree.split(path), filtered, equal)

    fun equalTo(value: String?): Query = Query(path, orderBy, true, value)

    /** Reads the data now and hands it to the listener on the main thread. */
    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        val snapshot = DataSnapshot(path.lastOrNull(), select(Tree.read(path)))
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot) }
    }

    /** The children whose value at orderBy equals the one asked for (all children when no equalTo). */
    private fun select(data: Any?): Any? {
        val by = orderBy ?: return data
        val node = data as? Map<String, Any> ?: return null
        return Tree.node().apply {
            for ((k, v) in node) if (!filtered || Tree.get(v, by) == equal) put(k, v)
        }.takeIf { it.isNotEmpty() }
    }
}

class DatabaseReference internal constructor(path: List<String>) : Query(path) {
    /** A reference below this one; the path may hold several keys ("a/b"). */
    fun child(pathString: String) = DatabaseReference(path + Tree.split(pathString))

    /** Stores a String, Boolean, number or Map of those here; null removes the node. */
    fun setValue(value: Any?): Task<Void> {
        Tree.write(path, value)
        return Tasks.forResult(null)
    }
}
