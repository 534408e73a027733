/*
 * Stand-in for the Firebase Realtime Database (no support-library-era Firebase is served): one small
 * in-memory tree for the process. Writes apply at once; reads answer with a copy of the data,
 * delivered on the main thread as Firebase does. Keys order as Firebase orders them (integer keys
 * first); numbers read back as Long when whole, else Double.
 */
package com.google.firebase.database

import java.util.TreeMap

class FirebaseDatabase private constructor() {
    /** The root of the tree. */
    val reference: DatabaseReference
        get() = DatabaseReference(emptyList())

    companion object {
        private val instance = FirebaseDatabase()

        fun getInstance(): FirebaseDatabase = instance

        /** Test only: empties the tree. */
        fun resetForTest() = Tree.write(emptyList(), null)

        /** Test only: what [path] ("users/abc/name") holds now: String, Long, Double, Boolean, a Map of those, or null. */
        fun readForTest(path: String): Any? = Tree.read(Tree.split(path))
    }
}

/** The data: nested maps whose leaves are String, Long, Double or Boolean. An empty node does not exist. */
internal object Tree {
    private val keyOrder = Comparator<String> { a, b ->
        val x = a.toIntOrNull()
        val y = b.toIntOrNull()
        when {
            x != null && y != null -> x.compareTo(y)
            x != null -> -1
            y != null -> 1
            else -> a.compareTo(b)
        }
    }
    private val root = node()

    fun node() = TreeMap<String, Any>(keyOrder)

    fun split(path: String) = path.split('/').filter { it.isNotEmpty() }

    fun get(data: Any?, path: List<String>): Any? =
        path.fold(data) { at, key -> (at as? Map<*, *>)?.get(key) }

    @Synchronized
    fun read(path: List<String>): Any? = copy(get(root, path))

    @Synchronized
    fun write(path: List<String>, value: Any?) {
        val data = normalize(value)
        if (path.isEmpty()) {
            root.clear()
            (data as? Map<String, Any>)?.let { root.putAll(it) }
            return
        }
        val parents = ArrayList<TreeMap<String, Any>>()
        var at = root
        for (key in path.dropLast(1)) {
            parents.add(at)
            val next = at[key] as? TreeMap<String, Any> ?: node().also { at[key] = it }
            at = next
        }
        if (data == null) at.remove(path.last()) else at[path.last()] = data
        // Parents left empty no longer exist.
        for (i in parents.indices.reversed()) {
            if (at.isNotEmpty()) break
            parents[i].remove(path[i])
            at = parents[i]
        }
    }

    private fun normalize(value: Any?): Any? = when (value) {
        null, is String, is Boolean -> value
        is Double, is Float -> (value as Number).toDouble().let { if (it % 1.0 == 0.0 && Math.abs(it) < 9.0E15) it.toLong() else it }
        is Number -> value.toLong()
        is Map<*, *> -> node().apply {
            for ((k, v) in value) normalize(v)?.let { put(k.toString(), it) }
        }.takeIf { it.isNotEmpty() }
        else -> throw IllegalArgumentException("Firebase Database stand-in can't store a ${value.javaClass.name}")
    }

    private fun copy(data: Any?): Any? =
        if (data is Map<*, *>) node().apply { for ((k, v) in data) put(k as String, copy(v)!!) } else data
}
