// Stand-in for Firestore's client types (not served by a registry here): what the in-memory store
// of FirebaseFirestore.kt hands its listeners and readers.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

open class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any>?) {
    fun exists(): Boolean = data != null
}

class QueryDocumentSnapshot internal constructor(id: String, data: Map<String, Any>) : DocumentSnapshot(id, data)

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class QuerySnapshot internal constructor(val documentChanges: List<DocumentChange>)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

/**
 * Has no SERVER value, unlike Firestore, whose Source can also read from the server only.
 */
enum class Source { DEFAULT, CACHE }

class FirebaseFirestoreException(message: String) : FirebaseException(message)

class FirebaseFirestoreSettings internal constructor(val isPersistenceEnabled: Boolean) {
    class Builder {
        private var persistenceEnabled = true

        fun setPersistenceEnabled(enabled: Boolean): Builder = apply { persistenceEnabled = enabled }

        fun build() = FirebaseFirestoreSettings(persistenceEnabled)
    }
}
