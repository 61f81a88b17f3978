/*
 * Runs Firestore reads and live subscriptions for callers identified by a session id, and hands
 * each result back through a shared queue that the caller drains one item at a time via
 * documentResult. One-off reads, collection listeners and single-document listeners all add
 * FirestoreResult items to that queue, while failures go out at once as Unity messages carrying
 * the session id. Active listeners are kept per session id so unsubscribe can detach them.
 * initialize should run before any read or subscribe, since Firestore settings can only be applied
 * before the instance is first used.
 */
package com.talvorio.edk.firestore

import android.util.Log

import com.talvorio.edk.core.EDiPSDKObject
import com.talvorio.edk.core.IEDiPSDKObjectActivity
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source

import java.util.ArrayDeque
import java.util.HashMap
import java.util.Queue

class FirestoreHelper (val _unityObjectName: String, _edipActivity: IEDiPSDKObjectActivity)
    : EDiPSDKObject(_unityObjectName, _edipActivity) {

    private val TAG: String = "FirestoreHelper"

    private val m_firebase: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * Locked on every access because Firestore callbacks add to it while documentResult removes
     * from it, possibly on another thread.
     */
    private val m_resultsQueue: Queue<FirestoreResult> = ArrayDeque<FirestoreResult>()
    /**
     * Holds one listener per session id; subscribing again with the same id replaces the stored
     * registration.
     */
    private val m_listenerMap = HashMap<String, ListenerRegistration>()

    fun initialize(): Boolean {

        // Registration and unregistration in destroy bracket the object's lifetime, so the two
        // calls should be paired.
        EDiPSDKObject.registerEDiPSDKObject(this)

        // Enable offline caching.
        val settings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder()
            .setPersistenceEnabled(true)
            .build()

        m_firebase.setFirestoreSettings(settings)

        return true
    }

    fun destroy() {
        EDiPSDKObject.unregisterEDiPSDKObject(this)
    }

    fun getDocumentAsync(sessionUniqueId: String, path: String, useCacheOnly: Boolean) {

        // CACHE reads only the local persisted copy and fails if the document was never cached;
        // DEFAULT tries the server first.
        val source = if (useCacheOnly) Source.CACHE  else Source.DEFAULT

        m_firebase.document(path)
            .get(source)
            .addOnCompleteListener(edipActivity.getActivity()) { task ->
                if (task.isSuccessful) {

                    val document = task.result

                    // A missing document still completes successfully, so it is checked here and
                    // reported with the same failure message as a real error.
                    if (document != null && document.exists()) {

                        synchronized(m_resultsQueue) {
                            m_resultsQueue.add(
                                FirestoreResult(
                                    sessionUniqueId,
                                    document,
                                    FirestoreResult.TYPE_ADDED_OR_GET
                                )
                            )
                        }
                    } else {
                        Log.d(TAG, "Session $sessionUniqueId, Document $path get failed. NOT EXISTS.")

                        edipActivity.unitySendMessage(unityObjectName, "GetDocumentAsyncFailed", sessionUniqueId)
                    }
                } else {
                    Log.d(TAG, "Session $sessionUniqueId, Document $path get failed: ", task.exception)

                    edipActivity.unitySendMessage(unityObjectName, "GetDocumentAsyncFailed", sessionUniqueId)
                }
            }
    }

    fun subscribeToCollectionAsync(sessionUniqueId: String, path: String) {

        val doc = m_firebase.collection(path)

        synchronized(m_listenerMap) {
            // Activity-scoped, so Firestore detaches this listener when the activity stops.
            m_listenerMap[sessionUniqueId] = doc.addSnapshotListener(
                edipActivity.getActivity()
            ) { data: QuerySnapshot?, e ->
                if (e != null) {
                    Log.d(
                        TAG,
                        "Listen failed. Session=$sessionUniqueId, path=$path.",
                        e
                    )

                    edipActivity.unitySendMessage(unityObjectName, "SubscribeToCollectionAsyncFailed", sessionUniqueId)

                    return@addSnapshotListener
                }

                synchronized(m_resultsQueue) {
                    // The first snapshot lists every existing document as ADDED; later snapshots
                    // list only what changed.
                    for (dc in data!!.documentChanges) {
                        // Starts at the added code and is overwritten by the matching change type
                        // below.
                        var result = FirestoreResult.TYPE_ADDED_OR_GET
                        when (dc.type) {
                            DocumentChange.Type.ADDED -> result = FirestoreResult.TYPE_ADDED_OR_GET
                            DocumentChange.Type.MODIFIED -> result = FirestoreResult.TYPE_MODIFIED
                            DocumentChange.Type.REMOVED -> result = FirestoreResult.TYPE_REMOVED
                        }

                        m_resultsQueue.add(FirestoreResult(sessionUniqueId, dc.document, result))
                    }
                }
            }
        }
    }

    fun subscribeToCollectionDocumentAsync(sessionUniqueId: String, collectionPath: String, docId: String) {

        val doc = m_firebase.collection(collectionPath)

        synchronized(m_listenerMap) {
            m_listenerMap[sessionUniqueId] = doc.document(docId)
                .addSnapshotListener(
                    edipActivity.getActivity()
                ) { data, e ->
                    if (e != null) {
                        Log.d(
                            TAG,
                            "Listen failed. Session=$sessionUniqueId, path=$collectionPath, docId=$docId.",
                            e
                        )

                        edipActivity.unitySendMessage(unityObjectName, "SubscribeToCollectionAsyncFailed", sessionUniqueId)

                        return@addSnapshotListener
                    }

                    // Every snapshot is queued as TYPE_ADDED_OR_GET, including one for a deleted
                    // document whose exists() is false.
                    synchronized(m_resultsQueue) {
                        m_resultsQueue.add(
                            FirestoreResult(
                                sessionUniqueId,
                                data!!,
                                FirestoreResult.TYPE_ADDED_OR_GET
                            )
                        )
                    }
                }
        }
    }

    /**
     * Detaches the listener and drops its entry; an unknown session id does nothing.
     */
    fun unsubscribe(sessionUniqueId: String) {
        synchronized(m_listenerMap) {
            if (m_listenerMap.containsKey(sessionUniqueId)) {
                if (m_listenerMap[sessionUniqueId] != null) {
                    m_listenerMap[sessionUniqueId]!!.remove()
                }
                m_listenerMap.remove(sessionUniqueId)
            }
        }
    }

    /**
     * Takes the oldest queued result, or null when the queue is empty, so callers poll repeatedly
     * until null.
     */
    val documentResult: FirestoreResult?
        get() = synchronized(m_resultsQueue) { m_resultsQueue.poll() }
}
