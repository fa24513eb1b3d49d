/*
 * Tests the CalreVik module's backup folder end to end. Before a folder is picked, every file call
 * rejects with NO_FOLDER. A pick settles only when the device answers. Once a folder is granted,
 * JSON backups are written, listed, read, overwritten and deleted in it.
 */
package app.calrevik

import com.example.reminders.AppTest
import com.example.reminders.MainActivity
import com.example.reminders.start.Device
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.file.Files

class BackupFolderTest : AppTest() {
  private val folder: File = Files.createTempDirectory("backups").toFile()

  /** pickFolder settles only when the picker answers. */
  private fun pick(answer: String): Any? {
    // "pending" marks a promise that has not settled yet.
    var result: Any? = "pending"
    call("CalreVik", "isSignedIn")
    MainActivity.appContext!!.call("CalreVik", "pickFolder", listOf(), Promise { value, error -> result = error?.code ?: value })
    Device.pump()
    // Running the pending work is not enough; the promise still waits for the picker's answer.
    assertEquals("pending", result)
    Device.answerPick(answer)
    return result
  }

  @Test
  fun nothingWorksBeforeAFolderIsPicked() {
    assertEquals(false, call("CalreVik", "isSignedIn"))
    assertEquals(false, call("CalreVik", "isAvailable"))
    for (f in listOf("listBackups", "readBackup", "deleteBackup")) assertEquals("NO_FOLDER", errorCode("CalreVik", f, "a.json"))
    assertEquals("NO_FOLDER", errorCode("CalreVik", "writeBackup", "a.json", "{}"))
    // Free space is reported even without a folder.
    assertTrue(call("CalreVik", "freeDiskBytes") as Double > 0)
  }

  @Test
  fun aPickIsAnsweredCancelledOrReplaced() {
    // A cancelled pick resolves false rather than rejecting.
    assertEquals(false, pick("cancel"))
    assertEquals(false, call("CalreVik", "isSignedIn"))
    var first: Any? = null
    MainActivity.appContext!!.call("CalreVik", "pickFolder", listOf(), Promise { _, error -> first = error?.code })
    assertEquals(true, pick(folder.path))
    // A newer pickFolder rejects the one still waiting with CANCELLED.
    assertEquals("CANCELLED", first)
    assertEquals(true, call("CalreVik", "isSignedIn"))
    assertEquals(true, call("CalreVik", "isAvailable"))
    // Revoking the folder grant signs the module out.
    Device.revokeGrants()
    assertEquals(false, call("CalreVik", "isSignedIn"))
  }

  @Test
  fun backupsAreWrittenListedReadAndDeleted() {
    pick(folder.path)
    call("CalreVik", "writeBackup", "2026-12-01.json", "{\"tasks\": [1, 2, 3]}")
    call("CalreVik", "writeBackup", "2026-12-02.json", "{}")
    call("CalreVik", "writeBackup", "notes", "not a backup")
    val listed = (call("CalreVik", "listBackups") as List<*>).map { it as Map<*, *> }
    // Only .json names are listed; the first file is 20 bytes, the length of its JSON text, and
    // the second is 2.
    assertEquals(listOf("2026-12-01.json" to 20.0, "2026-12-02.json" to 2.0), listed.map { it["name"] to it["size"] })
    assertEquals(File(folder, "2026-12-01.json").lastModified().toDouble(), listed[0]["modifiedAt"])
    assertEquals(true, listed[0]["downloaded"])

    // Writing to an existing name replaces its contents.
    call("CalreVik", "writeBackup", "2026-12-01.json", "{}")
    assertEquals("{}", call("CalreVik", "readBackup", "2026-12-01.json"))
    assertEquals("NOT_FOUND", errorCode("CalreVik", "readBackup", "missing.json"))
    assertEquals(true, call("CalreVik", "deleteBackup", "2026-12-02.json"))
    // A second delete finds nothing and resolves false.
    assertEquals(false, call("CalreVik", "deleteBackup", "2026-12-02.json"))
    // The non-JSON file was written even though it was never listed.
    assertEquals(setOf("2026-12-01.json", "notes"), folder.list()!!.toSet())
  }
}
