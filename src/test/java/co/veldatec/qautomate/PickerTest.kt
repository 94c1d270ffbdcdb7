package co.veldatec.qautomate

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PickerTest {
    @Test
    fun aFileAContactAndASaveFolderArePickedAndUsed() {
        val dir = "${'$'}{getMacroDir}/.."
        val out = Start().run("""[{"call": "initDirectories"}, {"call": "getMacroDir"},
            {"call": "writeFile", "args": ["$dir/Templates/imp.macro", {"id": "imp"}]},
            {"call": "pickMacroFile"}, {"host": "pick", "file": "$dir/Templates/imp.macro"},
            {"call": "pickMacroFile"}, {"host": "pick", "cancel": true},
            {"call": "pickContactPhone"}, {"host": "pick", "contact": {"name": "Ann Berg", "number": "+4791112222", "type": 2}},
            {"call": "pickSaveFolder"}, {"host": "pick", "cancel": true},
            {"call": "pickSaveFolder"}, {"host": "pick", "folder": "$dir/Exports"}, {"call": "listSaveFolders"},
            {"call": "writeToSaveFolder", "args": ["${'$'}{pickSaveFolder.uri}", "report.csv", "a,b\n1,2,3"]},
            {"call": "writeToSaveFolder", "args": ["${'$'}{pickSaveFolder.uri}", "report.csv", "a,b\n3,4"]},
            {"call": "removeSaveFolder", "args": ["${'$'}{pickSaveFolder.uri}"]}, {"call": "listSaveFolders"}]""")
        val picked = Regex("> pick .*\\n  (resolve|reject): (.*)").findAll(out).map { it.groupValues[2] }.toList()
        assertEquals(out, """{"content":"{\"id\":\"imp\"}","filename":"imp.macro"}""", picked[0])
        assertEquals("null", picked[1])
        assertEquals("""{"name":"Ann Berg","number":"+4791112222","label":"Mobile"}""", picked[2])
        assertEquals("cancelled: Folder picker was cancelled.", picked[3])
        assertEquals("Exports", JSONObject(picked[4]).getString("displayName"))

        val lists = Regex("> listSaveFolders\\(\\)\\n  resolve: (.*)").findAll(out).map { JSONArray(it.groupValues[1]) }.toList()
        assertEquals(JSONObject(picked[4]).getString("uri"), lists[0].getJSONObject(0).getString("uri"))
        assertEquals(0, lists[1].length())
        val exports = File(RuntimeEnvironment.getApplication().filesDir, "MobileAutomation/Exports")
        assertEquals(listOf("report.csv"), exports.list()!!.toList())
        assertEquals("a,b\n3,4", File(exports, "report.csv").readText())
    }
}
