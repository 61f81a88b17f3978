/*
 * Holds one queued Firestore result: the session id, the document snapshot, and its change type
 * code.
 */
package com.talvorio.edk.firestore

import com.google.firebase.firestore.DocumentSnapshot

class FirestoreResult(
    val sessionId: String,
    val documentSnapshot: DocumentSnapshot,
    val type: Int
) {
    companion object {
        val TYPE_ADDED_OR_GET = 0
        val TYPE_MODIFIED = 1
        val TYPE_REMOVED = 2
    }
}
