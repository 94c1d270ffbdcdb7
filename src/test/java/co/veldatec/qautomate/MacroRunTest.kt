package co.veldatec.qautomate

import android.content.Intent
import co.veldatec.qautomate.automation.AutomationService
import co.veldatec.qautomate.automation.LogRedactor
import co.veldatec.qautomate.automation.MacroIndex
import co.veldatec.qautomate.automation.actions.SafeMath
import co.veldatec.qautomate.automation.security.CredentialVault
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MacroRunTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun run(macro: String): JSONObject {
        val file = File(app.filesDir, "MobileAutomation/Macros/Active/m.macro").apply { parentFile!!.mkdirs(); writeText(macro) }
        val intent = Intent(app, AutomationService::class.java).putExtra("macro_path", file.path).putExtra("macro_id", "m1")
        val controller = Robolectric.buildService(AutomationService::class.java, intent).create().startCommand(0, 1)
        val log = File(app.filesDir, "MobileAutomation/Executions/execution-logs/M.jsonl")
        val end = System.currentTimeMillis() + 10_000
        while (!log.exists() && System.currentTimeMillis() < end) Thread.sleep(50)
        controller.destroy()
        return JSONObject(log.readLines().last())
    }

    @Test
    fun mathsValueIsReadByTheNextActionAndPasswordsAreRedacted() {
        val log = run("""{"id":"m1","name":"M","variables":{"a":4},"actions":[
            {"id":"m","type":"logic.maths","configuration":{"expression":"{{a}} * (2 + 3)"}},
            {"id":"l","type":"logic.log","configuration":{"message":"got {{m.value}}","password":"hunter2"}}]}""")
        val steps = log.getJSONArray("steps")
        assertTrue(log.toString(), log.getBoolean("success"))
        assertEquals(20.0, JSONObject(steps.getJSONObject(0).getString("output")).getDouble("value"), 0.0)
        assertTrue(steps.getJSONObject(1).getString("output").contains("got 20"))
        assertEquals(LogRedactor.MASK, steps.getJSONObject(1).getJSONObject("input").getString("password"))
    }

    @Test
    fun malformedExpressionFailsTheAction() {
        val log = run("""{"id":"m1","name":"M","actions":[{"id":"m","type":"logic.maths","configuration":{"expression":"2 * (3"}}]}""")
        val step = log.getJSONArray("steps").getJSONObject(0)
        assertFalse(log.toString(), step.getBoolean("success"))
        assertTrue(step.getString("error").contains("missing ')'"))
    }

    @Test
    fun throwingActionFailsItsStepAndTheRunGoesOn() {
        val log = run("""{"id":"m1","name":"M","actions":[{"id":"r","type":"file.read","configuration":{"path":"${app.filesDir.path}"}},
            {"id":"l","type":"logic.log","configuration":{"message":"after"}}]}""")
        val steps = log.getJSONArray("steps")
        assertTrue(steps.getJSONObject(0).getString("error").contains("Is a directory"))
        assertTrue(log.toString(), steps.getJSONObject(1).getBoolean("success"))
    }

    @Test
    fun theLastRunToFinishStopsTheService() {
        val dir = File(app.filesDir, "MobileAutomation/Macros/Active").apply { mkdirs() }
        fun intent(id: String, actions: String) = Intent(app, AutomationService::class.java).putExtra("macro_path",
            File(dir, "$id.macro").apply { writeText("""{"id":"$id","name":"$id","actions":$actions}""") }.path)
        val controller = Robolectric.buildService(AutomationService::class.java,
            intent("slow", """[{"id":"w","type":"logic.wait","configuration":{"ms":"800"}}]""")).create().startCommand(0, 1)
        Thread.sleep(200)
        controller.withIntent(intent("quick", "[]")).startCommand(0, 2)
        val end = System.currentTimeMillis() + 10_000
        while (!shadowOf(controller.get()).isStoppedBySelf && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(2, shadowOf(controller.get()).stopSelfId)
        controller.destroy()
    }

    @Test
    fun safeMathFollowsPrecedenceAndRejectsJunk() {
        assertEquals(-2.0, SafeMath.eval("1 - 2 * 4 % 5 - -(0)"), 0.0)
        assertTrue(runCatching { SafeMath.eval("2 +") }.isFailure)
        assertTrue(runCatching { SafeMath.eval("abc") }.isFailure)
    }

    @Test
    fun storageAndCrashLogCallsFromTheStart() {
        val start = Start()
        start.run("[]")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val out = start.run("""[{"call":"storeCredential","args":["k","s3cret"]},{"call":"listCredentials"},
            {"call":"retrieveCredential","args":["k"]},{"call":"deleteCredential","args":["k"]},{"call":"retrieveCredential","args":["k"]},
            {"call":"upsertIndex","args":["x","/p.macro",false,"manual"]},{"call":"getIndexEntry","args":["x"]},
            {"call":"removeFromIndex","args":["x"]},{"call":"getIndexEntry","args":["x"]},
            {"call":"getCrashLog"},{"call":"clearCrashLog"},{"call":"getCrashLog"}]""")
        val results = out.lines().filter { it.startsWith("  resolve:") }.map { it.removePrefix("  resolve: ") }
        assertEquals(listOf("true", "[\"k\"]", "s3cret", "true", "null", "true"), results.take(6))
        assertTrue(results[6], results[6].contains("\"path\":\"\\/p.macro\"") && results[6].contains("\"enabled\":false"))
        assertEquals(listOf("true", "null"), results.subList(7, 9))
        assertTrue(out, results[9].startsWith("--- ") && out.contains("java.lang.IllegalStateException: boom"))
        assertEquals(listOf("true", ""), results.subList(10, 12))
    }

    @Test
    fun vaultIsEncryptedAtRestAndIndexListsOnlyEnabled() {
        MacroIndex(app).use {
            it.upsert(MacroIndex.IndexEntry("x", "/p", true, null, null, null, 1))
            it.setEnabled("x", false)
            assertFalse(it.get("x")!!.enabled)
            assertTrue(it.getEnabled().isEmpty())
        }
        CredentialVault(app).store("k", "s3cret")
        assertEquals("s3cret", CredentialVault(app).retrieve("k"))
        assertFalse(app.getSharedPreferences("qautomate_vault", 0).all.values.any { it.toString().contains("s3cret") })
    }

    @Test
    fun redactorMasksSecretsInText() {
        val t = LogRedactor.redactText("Authorization: Bearer abc.def url?token=xyz&q=1")
        assertFalse(t.contains("abc.def"))
        assertFalse(t.contains("xyz"))
        assertTrue(t.contains("q=1"))
    }
}
