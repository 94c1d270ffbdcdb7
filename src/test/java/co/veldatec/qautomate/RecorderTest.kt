/*
 * Records a text edit and a click through Start's bridge calls and host steps, replays the
 * recording with the device unlocked and then locked, and runs a macro while locked to check the
 * failed click, the queued sequence and its replay on unlock.
 */
package co.veldatec.qautomate

import android.content.Intent
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecorderTest {
    /**
     * JUnit builds a new instance per test, so each test has its own Start, whose printed output
     * grows over all its run calls.
     */
    private val start = Start()
    /**
     * A JSON string whose value is the package list's array text, so the call gets the list as
     * text.
     */
    private val pkgs = """"[\"co.veldatec.qautomate\"]""""
    private val form = """{"host": "window", "views": [{"class": "android.widget.EditText"}, {"class": "android.widget.Button", "text": "Save"}]}"""

    /**
     * Parses the first resolve line after the first call of that name; if that call rejected, a
     * later call's result is read instead.
     */
    private fun resolved(out: String, call: String) =
        JSONObject(out.substringAfter("> $call(").substringAfter("\n  resolve: ").substringBefore("\n"))

    @Test
    fun recordedStepsAreReturnedKeptAndReplayed() {
        var out = start.run("""[{"call": "startRecording", "args": [$pkgs]}, {"call": "acceptRecorderConsent"},
            {"call": "startRecording", "args": [$pkgs]}, {"host": "accessibility"}, $form,
            {"call": "startRecording", "args": [$pkgs]},
            {"host": "a11yEvent", "event": "TYPE_VIEW_TEXT_CHANGED", "view": 0, "text": "he"},
            {"host": "a11yEvent", "event": "TYPE_VIEW_TEXT_CHANGED", "view": 0, "text": "hello"},
            {"host": "a11yEvent", "event": "TYPE_VIEW_CLICKED", "view": 1},
            {"call": "stopRecording"}, {"call": "getLastRecording"}, $form]""")
        // The first startRecording lacks consent, the second lacks the accessibility service, and
        // only the third records.
        assertTrue(out, out.contains("reject: consent_required") && out.contains("reject: service_disabled"))
        val stopped = resolved(out, "stopRecording")
        // The two text changes fold into one step that holds the final text.
        assertEquals("hello", stopped.getJSONArray("steps").getJSONObject(0).getString("textParam"))
        assertEquals("ui.type", stopped.getJSONArray("macroActions").getJSONObject(0).getString("type"))
        assertEquals("ui.click", stopped.getJSONArray("macroActions").getJSONObject(1).getString("type"))
        assertEquals("locked_fallback", stopped.getJSONArray("suggestions").getJSONObject(0).getString("kind"))
        assertEquals(2, resolved(out, "getLastRecording").getInt("count"))

        var clicks = 0
        // The last form step showed a fresh window, so its field starts empty and its button is a
        // new one.
        start.window.getChildAt(1).setOnClickListener { clicks++ }
        out = start.run("""[{"call": "testRunSteps", "args": ["${'$'}{getLastRecording.steps}"]}, {"host": "lock", "locked": true},
            {"call": "testRunSteps", "args": ["${'$'}{getLastRecording.steps}"]}]""")
        assertEquals("hello", (start.window.getChildAt(0) as TextView).text.toString())
        // Only one click: the locked replay resolves with device_locked, matched as a prefix,
        // without pressing the button.
        assertEquals(1, clicks)
        assertTrue(out, out.substringAfter("> lock true").contains("""resolve: {"ok":false,"error":"device_locked""""))
    }

    @Test
    fun uiActionsFailOrQueueWhileLockedAndReplayOnUnlock() {
        val seq = """{"id": "q", "type": "ui.runSequence", "configuration": {"steps": [{"id": "s1", "action": "type",
            "selector": {"className": "android.widget.EditText", "path": [{"index": 0}, {"index": 0}]}, "textParam": "hi"}]}}"""
        // With onError continue, the locked click's failure lets the run reach the sequence, which
        // is queued; unlocking plus USER_PRESENT replays it.
        val out = start.run("""[{"host": "accessibility"}, $form, {"host": "lock", "locked": true}, {"call": "initDirectories"},
            {"call": "getMacroDir"}, {"call": "writeFile", "args": ["${'$'}{getMacroDir}/Active/ui.macro", {"id": "ui", "name": "ui",
            "actions": [{"id": "c", "type": "ui.click", "onError": "continue", "configuration": {"selector": {"text": "SAVE"}}}, $seq]}]},
            {"call": "runMacroWith", "args": ["${'$'}{getMacroDir}/Active/ui.macro", "ui", {}]}, {"call": "getRunLog", "args": ["ui", "${'$'}{runMacroWith}"]},
            {"call": "getUnlockQueue"}, {"host": "lock", "locked": false}, {"host": "broadcast", "action": "${Intent.ACTION_USER_PRESENT}"},
            {"call": "getUnlockQueue"}]""")
        val steps = resolved(out, "getRunLog").getJSONArray("steps")
        assertTrue(out, steps.getJSONObject(0).getString("error").startsWith("device_locked"))
        assertTrue(JSONObject(steps.getJSONObject(1).getString("output")).getBoolean("queuedUntilUnlock"))
        assertTrue(out, out.contains("> getUnlockQueue()\n  resolve: [{"))
        assertEquals("hi", (start.window.getChildAt(0) as TextView).text.toString())
        // getUnlockQueue is the last step, so output ending in an empty array means the replay
        // drained the queue.
        assertTrue(out.trimEnd().endsWith("resolve: []"))
    }
}
