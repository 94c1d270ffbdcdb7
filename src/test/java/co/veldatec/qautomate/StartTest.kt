/*
 * Runs the README's example calls file through Start, checking the macro listing, the execution
 * log file and a successful test run.
 */
package co.veldatec.qautomate

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun theReadmeCallsFileWritesListsAndRunsAMacro() {
        val start = Start()
        val out = start.run(File("examples/calls.json").readText())
        assertTrue(out, out.contains("\"filename\":\"hello.macro\""))
        assertTrue(out, out.contains("execution-logs/Hello.jsonl"))
        // runId, triggerType, success and the logged text must appear in this order on one resolve
        // line.
        assertTrue(out, Regex("""resolve: \{"runId".*"triggerType":"test".*"success":true.*a \* 5 = 20""").containsMatchIn(out))
        assertTrue(start.activity.getString(R.string.app_name) == "qAutomate")
    }
}
