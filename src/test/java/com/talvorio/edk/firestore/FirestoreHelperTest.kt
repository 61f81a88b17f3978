/*
 * Exercises FirestoreHelper's gets and subscriptions. Results are queued and pulled one at a time
 * from documentResult, oldest first. A failed get is sent to Unity as GetDocumentAsyncFailed with
 * its session id. Writes made directly through FirebaseFirestore play another client, and the main
 * looper is idled before reading so that pending results are queued.
 */
package com.talvorio.edk.firestore

import com.google.firebase.firestore.FirebaseFirestore
import com.talvorio.edk.idleMainLooper
import com.talvorio.edk.launchGame
import com.talvorio.edk.unityMessages
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirestoreHelperTest {
    private val firestore = FirestoreHelper("Firestore", launchGame()).apply { initialize() }

    @After
    fun destroy() = firestore.destroy()

    /** Another client's write; null deletes. */
    private fun write(path: String, data: Map<String, Any>?) {
        val document = FirebaseFirestore.getInstance().document(path)
        if (data == null) document.delete() else document.set(data)
    }

    /** Every queued result, oldest first, as "session type id data". */
    private fun drain(): List<String> {
        idleMainLooper()
        // documentResult returns null once the queue is empty, which ends the sequence; reading
        // removes results, so a later drain sees only newer ones.
        return generateSequence { firestore.documentResult }
            .map { "${it.sessionId} ${it.type} ${it.documentSnapshot.id} ${it.documentSnapshot.data}" }.toList()
    }

    @Test
    fun getQueuesAStoredDocumentAndReportsAMissingOne() {
        write("players/ann", mapOf("level" to 3L))
        firestore.getDocumentAsync("s1", "players/ann", false)
        firestore.getDocumentAsync("s2", "players/nobody", false)
        // A plain get is queued with type 0; the missing document is not queued but reported.
        assertEquals(listOf("s1 0 ann {level=3}"), drain())
        assertEquals(listOf("Firestore.GetDocumentAsyncFailed: s2"), unityMessages())
    }

    @Test
    fun cacheOnlyGetsFindOnlyWhatThisClientRead() {
        write("players/bob", mapOf("level" to 1L))
        firestore.getDocumentAsync("s1", "players/bob", true)
        assertEquals(emptyList<String>(), drain())
        // A cache-only get before any server read finds nothing and fails.
        assertEquals(listOf("Firestore.GetDocumentAsyncFailed: s1"), unityMessages())

        firestore.getDocumentAsync("s2", "players/bob", false)
        write("players/bob", mapOf("level" to 2L))
        firestore.getDocumentAsync("s3", "players/bob", true)
        // The s2 server read caches level 1, and the later write to 2 is not seen by the
        // cache-only s3, which still reads 1.
        assertEquals(listOf("s2 0 bob {level=1}", "s3 0 bob {level=1}"), drain())
    }

    @Test
    fun aCollectionSubscriptionQueuesEachChangeUntilUnsubscribed() {
        write("rooms/a", mapOf("open" to true))
        write("rooms/b", mapOf("open" to true))
        firestore.subscribeToCollectionAsync("s1", "rooms")
        idleMainLooper()
        write("rooms/a", mapOf("open" to false))
        write("rooms/b", null)
        write("rooms/c", mapOf("open" to true))
        assertEquals(
            listOf("s1 0 a {open=true}", "s1 0 b {open=true}", "s1 1 a {open=false}", "s1 2 b {open=true}", "s1 0 c {open=true}"),
            drain()
        )

        firestore.unsubscribe("s1")
        // Unsubscribing a session id that was never used must not throw.
        firestore.unsubscribe("unknown")
        write("rooms/a", mapOf("open" to true))
        assertEquals(emptyList<String>(), drain())
    }

    @Test
    fun aDocumentSubscriptionQueuesEachSnapshot() {
        write("teams/red", mapOf("score" to 0L))
        firestore.subscribeToCollectionDocumentAsync("s1", "teams", "red")
        write("teams/red", mapOf("score" to 5L))
        write("teams/red", null)
        // A document subscription queues every snapshot with type 0; after the delete, the
        // snapshot's data is null.
        assertEquals(listOf("s1 0 red {score=0}", "s1 0 red {score=5}", "s1 0 red null"), drain())
        firestore.unsubscribe("s1")
    }
}
