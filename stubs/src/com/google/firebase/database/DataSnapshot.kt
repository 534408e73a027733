/*
 * Stand-in for Firebase Realtime Database read results (see FirebaseDatabase.kt): a copy of the data
 * at one key, the listener interface, and the error type a cancelled read would carry.
 */
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = node().map { DataSnapshot(it.key, it.value) }

    val childrenCount: Long
        get() = node().size.toLong()

    fun hasChildren() = node().isNotEmpty()

    fun hasChild(path: String) = Tree.get(value, Tree.split(path)) != null

    private fun node(): Map<String, Any> = value as? Map<String, Any> ?: emptyMap()
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor()
