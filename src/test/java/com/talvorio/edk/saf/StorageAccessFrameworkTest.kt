/*
 * Tests StorageAccessFramework's document picking and its whole-document reads and writes. Picker
 * calls start an activity for a result, and a RESULT_OK answer is sent to Unity as OnUriSelected.
 * Reads and writes go through content URIs that the test backs with files through the shadow
 * content resolver.
 */
package com.talvorio.edk.saf

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.talvorio.edk.launchGame
import com.talvorio.edk.unityMessages
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class StorageAccessFrameworkTest {
    private val game = launchGame()
    private val files = StorageAccessFramework("Files", game).apply { initialize() }

    @After
    fun destroy() = files.destroy()

    /**
     * Checks the picker's action and MIME type, then answers it with the given result code and
     * URI.
     */
    private fun answerPicker(expectedAction: String, resultCode: Int, uri: String) {
        val picker = shadowOf(game).nextStartedActivityForResult.intent
        assertEquals(expectedAction, picker.action)
        assertEquals("image/png", picker.type)
        shadowOf(game).receiveResult(picker, resultCode, Intent().setData(Uri.parse(uri)))
    }

    @Test
    fun aPickedOrCreatedDocumentIsSentAndACancelIsNot() {
        files.pickFile("image/png")
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, "content://docs/picked")
        files.openFile("image/png", true)
        // openFile with true creates a document (ACTION_CREATE_DOCUMENT); with false it opens one
        // (ACTION_OPEN_DOCUMENT).
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, "content://docs/created")
        files.openFile("image/png", false)
        // A canceled answer carries a URI but must send nothing.
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, "content://docs/cancelled")

        assertEquals(listOf("Files.OnUriSelected: content://docs/picked", "Files.OnUriSelected: content://docs/created"), unityMessages())
    }

    /** A document provider's document kept in [file]. */
    private fun document(file: File): String {
        val uri = Uri.parse("content://docs/${file.name}")
        // Each open of the URI gets a new stream on the file, so a write followed by a read of the
        // same document works.
        shadowOf(game.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        shadowOf(game.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        return uri.toString()
    }

    @Test
    fun bytesWrittenReadBackTheSame() {
        val document = document(File.createTempFile("save", ".bin"))
        val bytes = byteArrayOf(1, 2, 3, 0, -1)
        // The return value is the count of bytes written, 5 here.
        assertEquals(5, files.writeAllBytesFromUri(document, bytes))
        assertArrayEquals(bytes, files.getAllBytesFromUri(document))
    }

    @Test
    fun aDocumentThatCannotBeOpenedReadsEmptyAndWritesNothing() {
        // Opening either stream throws because the directory does not exist; the read must still
        // return 0 bytes and the write must return 0.
        val missing = document(File("/nonexistent/dir/save.bin"))
        assertEquals(0, files.getAllBytesFromUri(missing).size)
        assertEquals(0, files.writeAllBytesFromUri(missing, byteArrayOf(1)))
    }
}
