// Stand-in for the Firestore server and its client (neither is served by a registry here): an
// in-memory store of documents by path, shared by every client. set and delete play another
// client's writes. get reads the store and caches what it read (Source.CACHE reads only that
// cache). A snapshot listener gets the current state at once and each later write, on the main
// looper; the activity given to it is not watched, so only remove() ends it.
package com.google.firebase.firestore

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** The server's documents by path. */
        private val documents = HashMap<String, Map<String, Any>>()
        private val watches = ArrayList<Watch<*>>()

        internal fun read(path: String): Map<String, Any>? = synchronized(documents) { documents[path] }

        /** The documents directly in a collection, by id in id order. */
        internal fun readCollection(path: String): Map<String, Map<String, Any>> = synchronized(documents) {
            documents.filterKeys { it.substringBeforeLast('/') == path }.mapKeysTo(TreeMap()) { it.key.substringAfterLast('/') }
        }

        internal fun write(path: String, data: Map<String, Any>?) {
            synchronized(documents) {
                if (data == null) documents.remove(path) else documents[path] = HashMap(data)
            }
            synchronized(watches) { ArrayList(watches) }.forEach { it.onWrite(path) }
        }
    }

    /** What this client has read, by path; a document read as missing is cached as missing. */
    private val cache = HashMap<String, DocumentSnapshot>()
    var settings = FirebaseFirestoreSettings.Builder().build()
        private set

    fun setFirestoreSettings(settings: FirebaseFirestoreSettings) {
        this.settings = settings
    }

    fun document(path: String) = DocumentReference(this, path)

    fun collection(path: String) = CollectionReference(this, path)

    internal fun get(path: String, source: Source): Task<DocumentSnapshot> = synchronized(cache) {
        if (source == Source.CACHE) {
            val cached = cache[path] ?: return Tasks.forException(FirebaseFirestoreException("Failed to get document from cache: $path"))
            return Tasks.forResult(cached)
        }
        val snapshot = DocumentSnapshot(path.substringAfterLast('/'), read(path))
        cache[path] = snapshot
        Tasks.forResult(snapshot)
    }

    /** A snapshot listener: on each write that [concerns] it, [snapshot] is taken then and delivered on the main looper. */
    internal class Watch<T>(
        private val concerns: (String) -> Boolean,
        private val snapshot: () -> T,
        private val listener: EventListener<T>
    ) : ListenerRegistration {
        @Volatile
        private var active = true

        fun start(): ListenerRegistration {
            synchronized(watches) { watches.add(this) }
            deliver()
            return this
        }

        fun onWrite(path: String) {
            if (concerns(path)) deliver()
        }

        private fun deliver() {
            val value = snapshot()
            Handler(Looper.getMainLooper()).post { if (active) listener.onEvent(value, null) }
        }

        override fun remove() {
            active = false
            synchronized(watches) { watches.remove(this) }
        }
    }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    val id: String
        get() = path.substringAfterLast('/')

    fun get(source: Source): Task<DocumentSnapshot> = firestore.get(path, source)

    fun set(data: Map<String, Any>): Task<Void> {
        FirebaseFirestore.write(path, data)
        return Tasks.forResult(null)
    }

    fun delete(): Task<Void> {
        FirebaseFirestore.write(path, null)
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(activity: Activity, listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        FirebaseFirestore.Watch({ it == path }, { DocumentSnapshot(id, FirebaseFirestore.read(path)) }, listener).start()
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    fun document(id: String) = DocumentReference(firestore, "$path/$id")

    fun addSnapshotListener(activity: Activity, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        var known: Map<String, Map<String, Any>> = emptyMap()
        return FirebaseFirestore.Watch({ it.substringBeforeLast('/') == path }, {
            val now = FirebaseFirestore.readCollection(path)
            val changes = ArrayList<DocumentChange>()
            for ((id, data) in now) {
                when (known[id]) {
                    null -> changes.add(DocumentChange(DocumentChange.Type.ADDED, QueryDocumentSnapshot(id, data)))
                    data -> {}
                    else -> changes.add(DocumentChange(DocumentChange.Type.MODIFIED, QueryDocumentSnapshot(id, data)))
                }
            }
            for ((id, data) in known) {
                if (id !in now) changes.add(DocumentChange(DocumentChange.Type.REMOVED, QueryDocumentSnapshot(id, data)))
            }
            known = now
            QuerySnapshot(changes)
        }, listener).start()
    }
}
