/*
 * Stand-in for the Firebase Realtime Database client, which no registry here serves: one in-memory
 * JSON tree (maps, strings, numbers, booleans) per process. Children are ordered by key, and value
 * listeners are called on the main thread, as the real client does.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseDatabase private constructor() {
    internal var root: Any? = null
    internal val listeners = mutableListOf<Pair<Query, ValueEventListener>>()

    val reference get() = DatabaseReference(this, emptyList())

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance

        /** The URL names this app's one database. */
        @JvmStatic
        fun getInstance(url: String) = instance
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val code: Int, val message: String) {
    companion object {
        const val PERMISSION_DENIED = -3
    }
}

/** Keys that are whole numbers come first, in numeric order, then the others as strings. */
private val byKey = compareBy<Map.Entry<Any?, Any?>>({ it.key.toString().toLongOrNull() ?: Long.MAX_VALUE }, { it.key.toString() })

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    fun exists() = value != null

    fun child(path: String) = path.split('/').fold(this) { node, name -> DataSnapshot(name, (node.value as? Map<*, *>)?.get(name)) }

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>).orEmpty().entries.sortedWith(byKey).map { DataSnapshot(it.key.toString(), it.value) }
}

open class Query internal constructor(internal val db: FirebaseDatabase, internal val path: List<String>, private val limit: Int?) {
    fun limitToFirst(limit: Int) = Query(db, path, limit)

    fun get(): Task<DataSnapshot> = Tasks.forResult(snapshot())

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = deliver(listener)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        synchronized(db) { db.listeners += this to listener }
        deliver(listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        synchronized(db) { db.listeners.removeAll { it.second === listener } }
    }

    /** The data goes out as it is when the main thread takes the call, as if from the server. */
    internal fun deliver(listener: ValueEventListener) {
        Handler(Looper.getMainLooper()).post { listener.onDataChange(snapshot()) }
    }

    private fun snapshot(): DataSnapshot = synchronized(db) {
        val value = path.fold(db.root) { node, name -> (node as? Map<*, *>)?.get(name) }
        val limited = if (limit != null && value is Map<*, *>) value.entries.sortedWith(byKey).take(limit).associate { it.key to it.value } else value
        DataSnapshot(path.lastOrNull(), limited)
    }
}

class DatabaseReference internal constructor(db: FirebaseDatabase, path: List<String>) : Query(db, path, null) {
    fun child(path: String) = DatabaseReference(db, this.path + path.split('/').filter { it.isNotEmpty() })

    /** Writes the value here (null deletes it) and calls the listeners whose data it touches. */
    fun setValue(value: Any?) {
        val touched = synchronized(db) {
            db.root = put(db.root, path, value)
            db.listeners.filter { (query, _) -> query.path.startsWith(path) || path.startsWith(query.path) }
        }
        touched.forEach { (query, listener) -> query.deliver(listener) }
    }
}

private fun List<String>.startsWith(prefix: List<String>) = size >= prefix.size && subList(0, prefix.size) == prefix

/** The tree with value at path; maps left empty are removed, as the real database does. */
private fun put(node: Any?, path: List<String>, value: Any?): Any? {
    if (path.isEmpty()) return value
    val map = (node as? Map<*, *>).orEmpty().toMutableMap()
    val child = put(map[path[0]], path.drop(1), value)
    if (child == null) map.remove(path[0]) else map[path[0]] = child
    return map.ifEmpty { null }
}
