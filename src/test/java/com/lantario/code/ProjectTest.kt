/*
 * Checks the project bridges of webView2 in an editor opened for "Rover". It covers saving,
 * listing, copying, renaming, deleting and reopening project files, and refusing paths outside the
 * app's project folder. Tests save through saveNew and read state back through list.
 */
package com.lantario.code

import android.content.Intent
import com.google.gson.Gson
import com.lantario.code.nativei.MyCode
import com.lantario.code.nativei.MyProject
import com.lantario.code.ui.code.CodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ProjectTest {

    private val act = launchCode(editorIntent())
    private val code = act.webView2.bridge<MyCode>("LantaRioCode")
    private val projects = act.webView2.bridge<MyProject>("LantaRioProject")

    /**
     * name becomes the deviceName of every project saved from this editor.
     */
    private fun editorIntent() = Intent().putExtra("outfit", "car").putExtra("phase", "2").putExtra("name", "Rover")

    private fun list(): List<Map<String, Any>> =
        Gson().fromJson(projects.getProjectList("car", "2"), List::class.java).map {
            @Suppress("UNCHECKED_CAST")
            it as Map<String, Any>
        }

    private fun saveNew(name: String, data: String): File {
        assertEquals("1", code.saveNewProject(name, data))
        idle()
        // The saved path is read from the page's last script, as the text between its first two
        // single quotes.
        val path = shadowOf(act.webView2).lastEvaluatedJavascript.substringAfter("'").substringBefore("'")
        return File(path)
    }

    @Test
    fun projectsAreSavedListedCopiedRenamedAndDeleted() {
        val first = saveNew("first", "{one}")
        assertEquals(act.getString(R.string.save_success), ShadowToast.getTextOfLatestToast())
        // Ageing the first file by a minute fixes the list order, which puts the newest project
        // first.
        first.setLastModified(System.currentTimeMillis() - 60000)
        val second = saveNew("second", "{two}")
        assertEquals(listOf("second", "first"), list().map { it["fileName"] })
        assertTrue(list().all { it["deviceName"] == "Rover" })

        @Suppress("UNCHECKED_CAST")
        val copy = Gson().fromJson(projects.copy(first.path), Map::class.java) as Map<String, Any>
        // A copy gets the first free "(n)" suffix, so "first" becomes "first(1)" with the same
        // content.
        assertEquals("first(1)", copy["fileName"])
        assertEquals("{one}", File(copy["path"] as String).readText())

        assertTrue(projects.rename(copy["path"] as String, "renamed"))
        val renamed = list().single { it["fileName"] == "renamed" }
        assertEquals("Rover", renamed["deviceName"])

        // delete takes a JSON array of paths and answers "1".
        assertEquals("1", projects.delete("[\"${renamed["path"]}\", \"${second.path}\"]"))
        assertEquals(listOf("first"), list().map { it["fileName"] })
    }

    @Test
    fun pathsOutsideTheAppFolderAreRefused() {
        val outside = File(Files.createTempDirectory("outside").toFile(), "x.block").apply { writeText("{x}") }
        // For a file outside the app folder, copy answers "", rename false and save "0"; the
        // unchanged text shows that neither delete nor save touched it.
        assertEquals("", projects.copy(outside.path))
        assertFalse(projects.rename(outside.path, "y"))
        projects.delete("[\"${outside.path}\"]")
        assertEquals("0", code.saveProject(outside.path, "{changed}"))
        assertEquals("{x}", outside.readText())
        val inside = saveNew("inside", "{in}")
        // A new name that climbs out with "../" is refused both for a rename and for a new save.
        assertFalse(projects.rename(inside.path, "../escape"))
        assertEquals("0", code.saveNewProject("../escape", "{e}"))
        assertFalse(File(inside.parentFile!!.parentFile, "escape.block").exists())
    }

    @Test
    fun renameOntoAnotherProjectIsRefused() {
        val mine = saveNew("mine", "{mine}")
        val other = saveNew("other", "{other}")
        // Renaming onto an existing project's name is refused and leaves both files as they were.
        assertFalse(projects.rename(mine.path, "other"))
        assertEquals("{other}", other.readText())
        assertEquals("{mine}", mine.readText())
    }

    @Test
    fun saveProjectOverwritesTheOpenFile() {
        val file = saveNew("mine", "{old}")
        assertEquals("1", code.saveProject(file.path, "{new}"))
        assertEquals("{new}", file.readText())
        // Saving to an open path overwrites it in place and adds no second entry.
        assertEquals(listOf("mine"), list().map { it["fileName"] })
    }

    @Test
    fun openProjectStartsTheEditorThatSendsTheFileToThePage() {
        val file = saveNew("open", "{\n\"a\":1}")
        // openProject starts CodeActivity; that intent is launched here as a second editor.
        assertTrue(projects.openProject("car", "2", "Rover", file.path))
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(CodeActivity::class.java.name, intent.component!!.className)

        val editor = launchCode(intent)
        editor.webView.bridge<MyCode>("LantaRioCode").scratchLoadFinish()
        idle()
        // Once its page reports loaded, the editor sends the path and the file text as quoted
        // strings; the line break in the saved text is gone and its quotes are escaped.
        assertEquals(
            "window.openProject(${JSONObject.quote(file.path)},\"{\\\"a\\\":1}\");",
            shadowOf(editor.webView).lastEvaluatedJavascript
        )
    }
}
