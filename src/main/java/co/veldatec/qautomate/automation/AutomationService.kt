/*
 * Runs one stored macro per start request on a background thread while the service stays in the
 * foreground, and writes an execution log for each run. onStartCommand reads the macro path and
 * options from the intent, claims the macro's key in a process-wide set so the same macro never
 * runs twice at once, then calls executeMacro. executeMacro checks the conditions, asks
 * FlowControl for a block plan, and walks the actions with an index that jumps over skipped IF
 * branches. Each action is dispatched by executeAction, retried if configured, logged, and its
 * output stored in RunState for later templates. logic.runMacro calls executeMacro recursively at
 * a greater depth, and the last finished run calls stopSelf.
 */
package co.veldatec.qautomate.automation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import co.veldatec.automation.FlowControl
import co.veldatec.automation.TemplateResolver
import co.veldatec.qautomate.automation.actions.AiWriter
import co.veldatec.qautomate.automation.actions.AlarmActionHandler
import co.veldatec.qautomate.automation.actions.CatalogueActions
import co.veldatec.qautomate.automation.actions.SensorActionHandler
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs macros off the main thread as a foreground service. Each start is
 * accounted for, and the service stops itself only when no macro is running.
 */
class AutomationService : Service() {

    /**
     * Each start request gets its own worker from this pool, so different macros can run in
     * parallel; onDestroy interrupts whatever is still running.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Lazy so the store is built on first use, after the service has a context, rather than while
     * the object is being constructed.
     */
    private val store by lazy { VariableStore(this) }

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // onStartCommand reads this flag and refuses every request when entering the foreground
        // failed, so no macro ever runs without the notification.
        foregroundOk = try {
            startForeground(NOTIFICATION_ID, buildNotification("Automation engine running"))
            true
        } catch (e: Exception) {
            Log.w("AutomationService", "startForeground refused", e)
            false
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // We couldn't enter the foreground (e.g. started invalidly in the
        // background) — do no work and stop, rather than act without foreground.
        if (!foregroundOk) return stopNotSticky(startId)
        // A start without a macro path does no work and asks to stop at once under this startId.
        val macroPath = intent?.getStringExtra(EXTRA_MACRO_PATH)
            ?: return stopNotSticky(startId)
        // An empty id is resolved later on the worker thread, where reading the file does not
        // block the main thread.
        val macroId = intent.getStringExtra(EXTRA_MACRO_ID) ?: ""
        val triggerType = intent.getStringExtra(EXTRA_TRIGGER_TYPE) ?: "unknown"
        val eventPayload = intent.getStringExtra(EXTRA_EVENT_PAYLOAD)
        val dryRun = intent.getBooleanExtra(EXTRA_DRY_RUN, false)
        // Callers can pass a run id to link this run with their own records; otherwise a fresh
        // random one is made.
        val runId = intent.getStringExtra(EXTRA_RUN_ID) ?: UUID.randomUUID().toString()

        executor.execute {
            // The key that blocks concurrent runs: the given id, else the file's "id" field, else
            // the path itself when the file cannot be read or has no id.
            val key = macroId.ifEmpty {
                try { JSONObject(File(macroPath).readText()).optString("id", macroPath) }
                catch (e: Exception) { macroPath }
            }
            // runningMacros is shared by all starts, so the check and the add must happen under
            // one lock; a second start for a key that is already running is dropped, not queued.
            synchronized(lock) {
                lastClaimedStartId = maxOf(lastClaimedStartId, startId)
                if (runningMacros.contains(key)) {
                    // The dropped start still tries to stop, which only succeeds when no macro is
                    // running.
                    checkAndStop(startId)
                    return@execute
                }
                runningMacros.add(key)
            }
            try {
                executeMacro(macroPath, key, triggerType, eventPayload, dryRun, runId, depth = 0)
            } finally {
                // Done in finally so the key is freed even when executeMacro throws; otherwise the
                // macro could never run again in this process.
                synchronized(lock) { runningMacros.remove(key) }
                // Stops with the newest start id claimed so far, so the last run to finish stops
                // the service, while a start whose run has not been claimed yet keeps it going.
                checkAndStop(startId)
            }
        }
        // A killed process is not restarted to redo these runs.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // shutdownNow interrupts the worker threads, which can cut short a retry sleep or a
        // running action.
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Runs one macro and returns its outcome, used for top-level starts (depth 0) and for nested
     * logic.runMacro calls (depth 1 and above). Every return after the file is parsed goes through
     * finishRun, so the log and index are written exactly once per run.
     */
    private fun executeMacro(
        macroPath: String,
        macroId: String,
        triggerType: String,
        eventPayloadRaw: String?,
        dryRun: Boolean,
        runId: String,
        depth: Int,
    ): RunOutcome {
        val file = File(macroPath)
        // These two early returns come before the log exists, so a missing or broken file leaves
        // no execution log and no index update.
        if (!file.exists()) return RunOutcome(false, "macro file missing", emptyMap())
        val macro = try {
            JSONObject(file.readText())
        } catch (e: Exception) {
            return RunOutcome(false, "macro file unreadable", emptyMap())
        }

        val settings = macro.optJSONObject("executionSettings") ?: JSONObject()
        val continueOnError = settings.optBoolean("continueOnError", false)
        // Clamped to 0..5, so a stored 9 gives at most 5 retries and a negative value gives none.
        val retryCount = settings.optInt("retryCount", 2).coerceIn(0, 5)

        // An event payload that is not valid JSON is treated as no event at all.
        val eventPayload = eventPayloadRaw?.let { runCatching { JSONObject(it) }.getOrNull() }
        val log = ExecutionLog(
            macroId = macroId,
            macroName = macro.optString("name", macroId),
            triggerType = triggerType,
            startedAt = System.currentTimeMillis(),
            runId = runId,
            dryRun = dryRun,
            depth = depth,
            event = eventPayload,
        )
        // RunState holds everything templates can read during this run: step outputs, run
        // variables and the event.
        val state = RunState(
            macroId = macroId,
            macro = macro,
            event = eventPayload,
            dryRun = dryRun,
            depth = depth,
            runId = runId,
        )

        // Conditions gate the whole macro.
        if (!evaluateConditions(macro.optJSONArray("conditions") ?: JSONArray(), state, log)) {
            // A failed condition gate counts as an unsuccessful run with this fixed reason.
            return finishRun(log, dryRun, depth, macroId, state, false, "conditions_not_met")
        }

        val actions = macro.optJSONArray("actions") ?: JSONArray()
        // Entries that are not objects become empty objects, whose empty type falls through to the
        // catalogue dispatch.
        val list = List(actions.length()) { actions.optJSONObject(it) ?: JSONObject() }
        // The plan is built from the types alone; the loop below uses its depth for logging,
        // nextBranch to jump from a false IF or ELSE IF, and endOf to jump past a block once a
        // branch has matched.
        val plan = FlowControl.plan(list.map { it.optString("type") })
        if (plan.error != null) {
            // A malformed tree is refused before anything runs.
            return finishRun(log, dryRun, depth, macroId, state, false, "blocks: ${plan.error}")
        }

        // Open IF blocks, each remembering whether one of its branches matched.
        val openBlocks = ArrayDeque<BooleanArray>()
        var index = 0
        var steps = 0
        // index only moves forward or to a plan target, so this loop ends unless a plan jump goes
        // backwards; MAX_STEPS bounds it in that case too.
        while (index < list.size) {
            // Every pass counts, including IF, ELSE and END IF markers and skipped branches, not
            // just executed actions.
            if (++steps > MAX_STEPS) {
                return finishRun(log, dryRun, depth, macroId, state, false, "stopped after $MAX_STEPS steps")
            }
            val action = list[index]
            val type = action.optString("type")
            val config = action.optJSONObject("configuration") ?: JSONObject()

            when (type) {
                FlowControl.IF -> {
                    val (met, detail) = evaluateRule(config, state)
                    // Pushes the block's "matched" flag; later ELSE IF and ELSE of this block read
                    // and set it through openBlocks.last().
                    openBlocks.addLast(booleanArrayOf(met))
                    log.addFlow(index, action, met, detail, plan.depth[index])
                    // When the rule holds, execution enters the IF body; otherwise it jumps to the
                    // next ELSE IF, ELSE or END IF of this block.
                    if (met) index++ else index = plan.nextBranch.getValue(index)
                    continue
                }
                FlowControl.ELSE_IF -> {
                    // Relies on the plan check above having rejected an ELSE IF without an open
                    // IF, since last() would throw on an empty deque.
                    val open = openBlocks.last()
                    if (open[0]) {
                        // Another branch already matched — skip this one too.
                        index = plan.endOf.getValue(index)
                    } else {
                        val (met, detail) = evaluateRule(config, state)
                        log.addFlow(index, action, met, detail, plan.depth[index])
                        if (met) {
                            // Marks the block so any later ELSE IF or ELSE in it is skipped.
                            open[0] = true
                            index++
                        } else {
                            index = plan.nextBranch.getValue(index)
                        }
                    }
                    continue
                }
                FlowControl.ELSE -> {
                    val open = openBlocks.last()
                    if (open[0]) {
                        // ELSE after a matched branch jumps past the block; otherwise it always
                        // runs and is logged as met.
                        index = plan.endOf.getValue(index)
                    } else {
                        open[0] = true
                        log.addFlow(index, action, true, "no earlier branch matched", plan.depth[index])
                        index++
                    }
                    continue
                }
                FlowControl.END_IF -> {
                    // END IF pops the innermost block; it is reached either by falling out of a
                    // branch body or by a jump from the plan.
                    openBlocks.removeLastOrNull()
                    index++
                    continue
                }
                "logic.stopIf" -> {
                    val (met, detail) = evaluateRule(config, state)
                    log.addFlow(index, action, met, detail, plan.depth[index])
                    // A met stop-if ends the run as a success, with the resolved reason or a
                    // default one.
                    if (met) {
                        val reason = state.resolve(config.optString("reason", ""))
                        return finishRun(
                            log, dryRun, depth, macroId, state,
                            true,
                            "stopped: " + reason.ifBlank { "stop condition met" },
                        )
                    }
                    index++
                    continue
                }
            }

            // Without an onError setting a failed action is logged and the run moves on.
            val onError = action.optString("onError", "continue")
            // Collects the names of template placeholders that could not be filled, for the step
            // log.
            val unresolved = LinkedHashSet<String>()
            val started = System.currentTimeMillis()

            // In AI mode the message acts send the text the AI drafted.
            val message = if (type in AI_MESSAGE_TYPES && config.optString("messageMode") == "ai") {
                // The AI draft is made before the action runs; its configuration replaces the
                // stored one for this step only.
                aiMessage(config, action, state)
            } else {
                null
            }
            // ai.write keys its history by the action id.
            val ranWith = message?.config
                ?: if (type == "ai.write") {
                    // A copy, so the macro's own configuration object is never changed;
                    // executeAction later prefixes the macro id, giving keys like "m1:a7".
                    JSONObject(config.toString()).put("historyKey", action.optString("id"))
                } else {
                    config
                }
            // The logged input is resolved separately from the real run and redacted by type, so
            // it shows what the action received without secrets; the throwaway list keeps these
            // names out of unresolved.
            val displayInput = LogRedactor.redact(
                type,
                TemplateResolver.resolveDeep(ranWith, state.scope(), ArrayList<String>()),
            )
            // In a dry run only the read-only types listed in the companion really execute; the
            // rest return a fake success naming the type.
            val simulated = dryRun && !dryRunExecutes(type, ranWith)
            val aiError = message?.error
            // An action that throws, such as reading a folder as a file, fails like any other, so
            // onError applies and the run is logged.
            fun attempt() = try { executeAction(type, ranWith, state, unresolved) }
                catch (e: Exception) { ActionResult.fail(e.message ?: "action failed") }

            var result: ActionResult =
                when {
                    // When the AI could not draft a message and no fallback was given, the action
                    // fails without being executed.
                    aiError != null -> ActionResult.fail(aiError)
                    simulated -> ActionResult.ok(
                        JSONObject().put("dryRun", true).put("wouldRun", type).toString(),
                    )
                    else -> attempt()
                }
            // attempts counts the first try, so the step log shows "attempts" only when at least
            // one retry happened.
            var attempts = 1
            // Retries only when onError is "retry", the failure is not a STOP and no AI error
            // occurred. With retryCount 2 and constant failure: sleep 2000 ms, retry, sleep 4000
            // ms, retry, then attempts is 3 and the loop ends.
            while (
                !result.success &&
                onError == "retry" &&
                attempts <= retryCount &&
                !isStop(result) &&
                aiError == null
            ) {
                Thread.sleep(2000L * attempts)
                result = attempt()
                attempts++
            }
            // Remember only drafts that went out: on failure, a bulk send's
            // output lists the messages that were still sent.
            if (!simulated && message != null) {
                // Reads the "sent" array of objects with a "message" field from the action's
                // output; any other output leaves sentSet null.
                val sentSet = result.output?.let { output ->
                    runCatching {
                        val arr = JSONObject(output).optJSONArray("sent")
                        if (arr == null) null else List(arr.length()) { arr.getJSONObject(it).optString("message") }.toSet()
                    }.getOrNull()
                }
                for ((key, text) in message.written) {
                    // A draft goes into the AI history when the action succeeded, or when it
                    // failed but its text appears among the messages reported as sent.
                    if (result.success || (sentSet != null && text in sentSet)) {
                        AiWriter.remember(this, key, text)
                    }
                }
            }
            // A STOP result is logged as a successful step and ends the whole run as a success,
            // with the text after "STOP:" as the reason.
            if (isStop(result)) {
                log.addStep(index, action, displayInput, true, null, null, unresolved, started, simulated, attempts, plan.depth[index])
                return finishRun(
                    log, dryRun, depth, macroId, state, true,
                    "stopped: " + result.error!!.removePrefix("STOP:"),
                )
            }
            log.addStep(
                index, action, displayInput, result.success, result.output, result.error,
                unresolved, started, simulated, attempts, plan.depth[index],
            )

            if (result.success) {
                // Only successful outputs are stored, so a failed step is not visible to later
                // templates.
                state.putStep(index, action.optString("id"), action.optString("outputVar", "").trim(), result.output)
            } else {
                // "continue" ignores the failure and "stop" always ends the run; any other value,
                // "retry" included, ends the run only when the macro's continueOnError setting is
                // off.
                when (onError) {
                    "continue" -> Unit
                    "stop" -> return finishRun(log, dryRun, depth, macroId, state, false, "action_failed: $type")
                    else -> if (!continueOnError) {
                        return finishRun(log, dryRun, depth, macroId, state, false, "action_failed: $type")
                    }
                }
            }
            index++
        }

        // Reaching the end of the list, with or without skipped branches, is a success with no
        // reason.
        return finishRun(log, dryRun, depth, macroId, state, true, null)
    }

    private fun finishRun(
        log: ExecutionLog,
        dryRun: Boolean,
        depth: Int,
        macroId: String,
        state: RunState,
        success: Boolean,
        reason: String?,
    ): RunOutcome {
        // The log is finished before it is written, so its end time and result are set.
        log.finish(success, reason)
        writeLog(log)
        // Only real top-level runs record a last-run time in the index.
        if (!dryRun && depth == 0) updateIndex(macroId)
        // A copy of the run variables is returned so logic.runMacro can report what the child left
        // behind.
        return RunOutcome(success, reason, HashMap(state.runVars))
    }

    /**
     * Actions signal an intended stop by failing with an error that starts with "STOP:".
     */
    private fun isStop(r: ActionResult) = !r.success && r.error?.startsWith("STOP:") == true

    // --- Conditions -----------------------------------------------------

    private fun evaluateConditions(conditions: JSONArray, state: RunState, log: ExecutionLog): Boolean {
        // Entries are ANDed: every top-level condition must hold, and none means the macro always
        // runs.
        if (conditions.length() == 0) return true
        for (i in 0 until conditions.length()) {
            // Non-object entries are skipped rather than counted as failed.
            val c = conditions.optJSONObject(i) ?: continue
            if (!evaluateConditionNode(c, state, log)) return false
        }
        return true
    }

    private fun evaluateConditionNode(node: JSONObject, state: RunState, log: ExecutionLog): Boolean {
        // A node with children is a group combined by its operator; a node without children is a
        // single check whose result "not" inverts.
        val children = node.optJSONArray("children")
        val operator = node.optString("operator", "and")
        if (children != null && children.length() > 0) {
            // Every child is evaluated before combining, so each leaf check is logged even when an
            // earlier one already decided the group.
            val results = (0 until children.length()).mapNotNull { children.optJSONObject(it) }
                .map { evaluateConditionNode(it, state, log) }
            return when (operator) {
                "and" -> results.all { it }
                "or" -> results.any { it }
                "not" -> !results.first()
                else -> results.all { it }
            }
        }
        val type = node.optString("type")
        val config = node.optJSONObject("configuration") ?: JSONObject()
        val (met, detail) = evaluateCondition(type, config, state)
        val final = if (operator == "not") !met else met
        // Only leaf checks are logged, with the result after any "not".
        log.addCondition(type, final, detail)
        return final
    }

    private fun evaluateCondition(type: String, c: JSONObject, state: RunState): Pair<Boolean, String> =
        when (type) {
            "device.charging", "device.battery.isCharging" -> {
                // Defaults to not charging when the battery reading lacks the field; the expected
                // state defaults to charging.
                val charging = SensorActionHandler.getBattery(this).optBoolean("isCharging", false)
                val expect = c.optBoolean("charging", true)
                (charging == expect) to "charging=$charging"
            }
            "device.battery.above" -> {
                // A missing level counts as 100, so "above" passes and, below, a missing level
                // counts as 0, so "below" passes.
                val level = SensorActionHandler.getBattery(this).optInt("level", 100)
                val threshold = c.optInt("threshold", 0)
                (level >= threshold) to "battery $level% ≥ $threshold%"
            }
            "device.battery.below" -> {
                val level = SensorActionHandler.getBattery(this).optInt("level", 0)
                val threshold = c.optInt("threshold", 100)
                (level <= threshold) to "battery $level% ≤ $threshold%"
            }
            "time.between" -> {
                val now = Calendar.getInstance()
                val minutes = now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE]
                // "HH:mm" strings take priority over the separate hour and minute fields; the
                // defaults span 00:00 to 23:59.
                val start = clockMinutes(c.optString("start", "")) ?: (c.optInt("fromHour", 0) * 60 + c.optInt("fromMinute", 0))
                val end = clockMinutes(c.optString("end", "")) ?: (c.optInt("toHour", 23) * 60 + c.optInt("toMinute", 59))
                // Both ends are inclusive. When start is after end the window wraps past midnight:
                // 22:00 to 06:00 gives start 1320 and end 360, so 23:30 (1410) is met and 12:00
                // (720) is not.
                val met = if (start <= end) minutes in start..end else minutes >= start || minutes <= end
                met to "now ${hhmm(minutes)} in ${hhmm(start)}–${hhmm(end)}"
            }
            "variable.equals", "variable.contains", "variable.greater_than", "variable.less_than",
            "variable.compare" -> {
                // The variable name comes from "name", else from "variable".
                val name = c.optString("name", c.optString("variable", ""))
                // An explicit "left" template wins; otherwise the named variable is read through
                // the vars lookup.
                val left = if (c.has("left")) state.resolve(c.optString("left")) else state.resolve("{{vars.$name}}")
                val right = state.resolve(c.optString("value", c.optString("right", "")))
                // The four fixed types map to one operator each; "variable.compare" reads it from
                // "op", defaulting to equals.
                val op = when (type) {
                    "variable.equals" -> "equals"
                    "variable.contains" -> "contains"
                    "variable.greater_than" -> "gt"
                    "variable.less_than" -> "lt"
                    else -> c.optString("op", "equals")
                }
                FlowControl.compare(left, op, right) to
                    "“$left” ${FlowControl.opWords(op)} “$right”"
            }
            // Unknown condition types pass, with a note in the log.
            else -> true to "not checked by this version (passes)"
        }

    /** One comparison rule, nestable via "match": "all" | "any" (AND/OR). */
    private fun evaluateRule(c: JSONObject, state: RunState): Pair<Boolean, String> {
        // A rule with a non-empty "rules" array is a group; any other rule compares "left" and
        // "right".
        val rules = c.optJSONArray("rules")
        if (rules != null && rules.length() > 0) {
            val match = c.optString("match", "all")
            val parts = (0 until rules.length()).mapNotNull { rules.optJSONObject(it) }
                .map { evaluateRule(it, state) }
            // All sub-rules are evaluated even after the result is known, so the detail reads, for
            // example, "“a” equals “a” → yes AND “b” equals “c” → no".
            val ok = if (match == "any") parts.any { it.first } else parts.all { it.first }
            return ok to parts.joinToString(if (match == "any") " OR " else " AND ") { it.second }
        }
        val left = state.resolve(c.optString("left", ""))
        val op = c.optString("op", "equals")
        val right = state.resolve(c.optString("right", ""))
        val result = FlowControl.compare(left, op, right)
        // Unary operators show no right side; both sides are cut to 80 characters to keep the log
        // detail short.
        val rightPart = if (op == "isEmpty" || op == "notEmpty") "" else " “${right.take(80)}”"
        return result to
            "“${left.take(80)}” ${FlowControl.opWords(op)}$rightPart → ${if (result) "yes" else "no"}"
    }

    private fun clockMinutes(value: String): Int? {
        // Accepts one or two hour digits and exactly two minute digits: "7:05" gives 425, while
        // "7:5" and "24:00" give null, falling back to the hour and minute fields.
        val m = Regex("^(\\d{1,2}):(\\d{2})$").find(value.trim()) ?: return null
        val h = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        return if (h <= 23 && min <= 59) h * 60 + min else null
    }

    /**
     * Turns minutes since midnight back into a clock string, e.g. 425 gives "07:05".
     */
    private fun hhmm(mins: Int) = String.format(Locale.US, "%02d:%02d", mins / 60, mins % 60)

    // --- Actions --------------------------------------------------------

    data class ActionResult(val success: Boolean, val output: String? = null, val error: String? = null) {
        companion object {
            fun ok(output: String) = ActionResult(true, output)
            fun fail(error: String) = ActionResult(false, error = error)
        }
    }

    /**
     * Creates the folder on demand so file actions can write straight away.
     */
    private fun resolveOutputDir(subdirectory: String): File {
        val dir = File(filesDir, "MobileAutomation/Outputs/$subdirectory")
        dir.mkdirs()
        return dir
    }

    /** The output file, or null when the name leads outside the outputs folder. */
    private fun outputFile(subdirectory: String, filename: String): File? {
        // Both paths are canonical, so ".." and symbolic links are resolved before the comparison.
        val base = File(filesDir, "MobileAutomation/Outputs").canonicalFile
        val target = File(File(base, subdirectory), filename).canonicalFile
        // The target must lie strictly below the outputs folder: "../x.txt" resolves outside it
        // and gives null, and a name that resolves to the folder itself fails too.
        if (!target.path.startsWith(base.path + File.separator)) return null
        return File(resolveOutputDir(subdirectory), filename)
    }

    private fun executeAction(type: String, c: JSONObject, state: RunState, unresolved: MutableCollection<String>): ActionResult {
        // Every template resolved through v records its unfilled names in the step's unresolved
        // set.
        fun v(template: String) = state.resolve(template, unresolved)
        return when (type) {
            "logic.clearVariable", "logic.increment", "logic.setVariable" ->
                variableAction(type, c, state, ::v)
            "logic.enableMacro", "logic.disableMacro" ->
                setMacroEnabled(v(c.optString("macroId", "")), type == "logic.enableMacro")
            "logic.runMacro" -> runOtherMacro(c, state, ::v)
            "file.saveCsv", "file.saveTxt", "file.append" -> {
                // CSV and TXT have dated default names; file.append has none, so it needs an
                // explicit filename.
                val filename = c.optString("filename", when (type) {
                    "file.saveCsv" -> "output-{{date}}.csv"
                    "file.saveTxt" -> "output-{{date}}-{{epoch}}.txt"
                    else -> ""
                })
                if (filename.isEmpty()) return ActionResult.fail("filename is required")
                // The directory is taken literally, not resolved as a template, and defaults to
                // Documents.
                val subdirectory = c.optString("directory", "Documents")
                val file = outputFile(subdirectory, v(filename))
                    ?: return ActionResult.fail("file must stay inside the outputs folder")
                val content = v(c.optString("content", ""))
                when (type) {
                    "file.saveTxt" -> file.writeText(content)
                    "file.saveCsv" -> {
                        val header = c.optString("header", "")
                        // The header is written only when the file does not exist yet; afterwards
                        // each run appends one line.
                        if (header.isNotEmpty() && !file.exists()) file.writeText("$header\n$content\n")
                        else file.appendText("$content\n")
                    }
                    else -> file.appendText("$content\n")
                }
                ActionResult.ok(JSONObject().put("path", file.absolutePath).toString())
            }
            "file.saveJson" -> {
                val filename = v(c.optString("filename", "output-{{date}}-{{epoch}}.json"))
                val subdirectory = c.optString("directory", "Documents")
                val file = outputFile(subdirectory, filename)
                    ?: return ActionResult.fail("file must stay inside the outputs folder")
                // Without "content", the file receives every stored step output of this run so
                // far, indented by two spaces.
                val content = if (c.has("content")) v(c.optString("content", "{}")) else state.allResults.toString(2)
                file.writeText(content)
                ActionResult.ok(JSONObject().put("path", file.absolutePath).toString())
            }
            "file.read" -> {
                val path = v(c.optString("path", ""))
                // The file's whole text is returned in the output, where later steps can read it.
                if (path.isEmpty()) ActionResult.fail("path is required")
                else {
                    val file = File(path)
                    if (!file.exists()) ActionResult.fail("file not found: $path")
                    else ActionResult.ok(JSONObject().put("path", path).put("text", file.readText()).toString())
                }
            }
            "file.exists" -> {
                val path = v(c.optString("path", ""))
                // An empty path succeeds with exists false rather than failing.
                ActionResult.ok(JSONObject().put("path", path).put("exists", path.isNotEmpty() && File(path).exists()).toString())
            }
            "device.getStorageInfo" -> ActionResult.ok(SensorActionHandler.getStorageInfo(this).toString())
            "alarm.create", "alarm.snooze", "alarm.re_ring", "alarm.set_enabled",
            "alarm.skip_next", "alarm.dismiss" -> {
                // String parameters are resolved as templates; others pass through.
                val params = JSONObject().also { p ->
                    c.keys().forEach { key -> p.put(key, c.get(key).let { value -> if (value is String) v(value) else value }) }
                }
                // Inside an alarm-triggered macro, a missing occurrenceId/alarmId
                // means the one from the event.
                state.event?.let { ev ->
                    if (!params.has("occurrenceId") && ev.has("occurrenceId")) params.put("occurrenceId", ev.optString("occurrenceId"))
                    // Fills only ids the action did not set, so an explicit id always wins over
                    // the event's.
                    if (!params.has("alarmId") && ev.has("alarmId")) params.put("alarmId", ev.optString("alarmId"))
                }
                // The handler answers with JSON; its "ok" flag decides success and its "error"
                // text becomes the failure message.
                val response = AlarmActionHandler.perform(this, type, params)
                if (response.optBoolean("ok", false)) ActionResult.ok(response.toString())
                else ActionResult.fail(response.optString("error", "alarm action failed"))
            }
            "ai.write" -> {
                // The AI only drafts text here; it sends nothing.
                val historyKey = state.macroId + ":" + c.optString("historyKey", "")
                // The prompt, recipient and style are resolved as templates; the history key is
                // not.
                val written = AiWriter.write(
                    this, v(c.optString("prompt", "")), v(c.optString("recipient", "")),
                    v(c.optString("style", "")), historyKey,
                )
                val text = written.text
                if (text == null) ActionResult.fail(written.error ?: "AI couldn\u2019t write it")
                else {
                    // A dry run drafts freely but never touches the history.
                    if (!state.dryRun) {
                        // Only a real run stores the draft, so the next draft can see it in its
                        // history.
                        AiWriter.remember(this, historyKey, text)
                    }
                    ActionResult.ok(JSONObject().put("text", text).put("model", written.model).toString())
                }
            }
            else -> {
                // Every type not handled above goes to the catalogue with the resolver and the
                // event; a success without output is reported as "ok".
                val result = CatalogueActions.execute(
                    this, type, c, ::v, state.event,
                )
                if (result.success) ActionResult.ok(result.output ?: "ok")
                else ActionResult.fail(result.error ?: "failed")
            }
        }
    }

    // --- AI glue --------------------------------------------------------

    /**
     * Drafts the text for a message act in AI mode. Returns the configuration
     * to run with, the (historyKey → text) drafts to remember after sending,
     * or an error when nothing could be written and no fallback was given.
     */
    private fun aiMessage(config: JSONObject, action: JSONObject, state: RunState): AiMessage {
        // The history key for a single draft, e.g. "m1:a7" for action a7 in macro m1;
        // per-recipient keys add ":" and the recipient.
        val key = state.macroId + ":" + action.optString("id")
        val prompt = state.resolve(config.optString("aiPrompt", ""))
        // A blank prompt is an error, which fails the action before it runs.
        if (prompt.isBlank()) return AiMessage(config, emptyList(), "Tell the AI what the message is about.")
        val style = state.resolve(config.optString("aiStyle", ""))
        val fallback = config.optString("aiFallback", "").trim()
        // A copy of the configuration, so adding the drafted text never changes the macro's own
        // JSON.
        val ranWith = JSONObject(config.toString())
        // Only WhatsApp sends look at recipients; SMS always takes the single-draft path below.
        val recipients = if (action.optString("type") == "whatsapp.send") CatalogueActions.whatsappRecipients(config) else emptyList()

        // One draft per recipient, each with its own history key; the
        // fallback stands in for any recipient the AI couldn't write for.
        if (recipients.size > 1) {
            val messages = JSONObject()
            val written = mutableListOf<Pair<String, String>>()
            val errors = mutableListOf<String>()
            for (r in recipients) {
                // Each recipient keeps its own history, e.g. "m1:a7:<to>", so drafts do not repeat
                // across people.
                val historyKey = key + ":" + r.to
                val name = state.resolve(r.name).ifBlank { if (r.group) "a WhatsApp group" else "" }
                val w = AiWriter.write(this, prompt, name, style, historyKey)
                val text = w.text
                if (text != null) {
                    messages.put(r.to, text)
                    written += historyKey to text
                } else if (fallback.isNotEmpty()) {
                    messages.put(r.to, fallback)
                } else {
                    errors += w.error ?: "AI couldn\u2019t write it"
                }
            }
            // Only when no recipient got any text does the action fail, with the first AI error.
            if (messages.length() == 0) return AiMessage(config, emptyList(), errors.firstOrNull() ?: "AI couldn\u2019t write the messages.")
            // When some recipients got text, those left without a draft or fallback are simply
            // absent from messagesByRecipient.
            return AiMessage(ranWith.put("messagesByRecipient", messages).put("aiWritten", true), written, null)
        }

        // A single recipient's name wins over the stored "toName".
        val name = state.resolve(recipients.singleOrNull()?.name ?: config.optString("toName", ""))
        // With one or zero recipients the key has no recipient suffix.
        val written = AiWriter.write(this, prompt, name, style, key)
        val text = written.text
        return when {
            text != null -> AiMessage(
                ranWith.put("message", text).put("aiWritten", true).put("aiModel", written.model),
                listOf(key to text),
                null,
            )
            // The fallback is sent with aiWritten false and the AI's error attached, and nothing
            // is remembered.
            fallback.isNotEmpty() -> AiMessage(
                ranWith.put("message", fallback).put("aiWritten", false).put("aiProblem", written.error),
                emptyList(),
                null,
            )
            // No fallback: fail the action rather than silently skip it.
            else -> AiMessage(config, emptyList(), written.error ?: "AI couldn\u2019t write the message.")
        }
    }

    /**
     * What aiMessage hands back: the configuration to run with, the drafts to remember after
     * sending, and an error that fails the action.
     */
    private class AiMessage(val config: JSONObject, val written: List<Pair<String, String>>, val error: String?)

    // --- logic.setVariable / runMacro (Control Center) -------------------

    private fun variableAction(
        type: String,
        c: JSONObject,
        state: RunState,
        v: (String) -> String,
    ): ActionResult {
        /**
         * Handles set, increment and clear for one named variable in run, macro or other scopes
         * kept by the store.
         */
        val name = c.optString("name", "").trim()
        if (name.isEmpty()) return ActionResult.fail("variable name required")
        /**
         * Names must be identifiers: "count_2" is accepted, while "my var" and "a.b" are rejected.
         */
        if (!Regex("^[A-Za-z_][A-Za-z0-9_]*$").matches(name)) {
            return ActionResult.fail("variable names use letters, numbers and _ (no spaces or dots): $name")
        }
        val requestedScope = c.optString("scope", "macro")
        // A dry run never touches durable state: every write lives for that run only.
        val scope = if (state.dryRun) "run" else requestedScope
        val received = JSONObject().put("name", name).put("scope", requestedScope)
        if (state.dryRun && requestedScope != "run") {
            received.put("note", "dry run: kept for this run only, not saved")
        }

        // A durable write drops any run-scoped copy so the stored value is read back.
        fun writeVar(value: String) {
            // Run-scoped values live only in runVars and disappear when the run ends.
            if (scope == "run") state.runVars[name] = value
            else {
                store.set(scope, state.macroId, name, value)
                // runVars is searched first by templates, so removing the copy lets the stored
                // value be read back.
                state.runVars.remove(name)
            }
        }
        // Run-scoped values come from runVars only; durable ones fall back to
        // the template lookup when the store has nothing.
        fun currentVar(): String? =
            if (scope == "run") state.runVars[name]?.let(TemplateResolver::stringify)
            else store.get(scope, state.macroId, name)
                ?: state.resolve("{{vars.$name}}").takeIf { it.isNotEmpty() }

        return when (type) {
            "logic.setVariable" -> {
                val value = v(c.optString("value", ""))
                writeVar(value)
                ActionResult.ok(received.put("value", value).toString())
            }
            "logic.increment" -> {
                // A step that is not a number falls back to 1. With a current value of "4" and a
                // step of "2.5" the new value is 6.5; a missing current value counts as 0, so a
                // first increment gives 1.
                val by = v(c.optString("by", "1")).toDoubleOrNull() ?: 1.0
                val next = (currentVar()?.toDoubleOrNull() ?: 0.0) + by
                val value = TemplateResolver.stringify(next) ?: "0"
                writeVar(value)
                ActionResult.ok(received.put("value", value).toString())
            }
            else -> {
                // Clearing removes the run copy or the stored value, depending on the scope.
                if (scope == "run") state.runVars.remove(name)
                else store.clear(scope, state.macroId, name)
                ActionResult.ok(received.put("cleared", true).toString())
            }
        }
    }

    private fun runOtherMacro(
        c: JSONObject,
        state: RunState,
        v: (String) -> String,
    ): ActionResult {
        // Runs another macro by id or exact name and waits for it, returning its success, reason
        // and run variables.
        val target = v(c.optString("macroId", "")).trim()
        if (target.isEmpty()) return ActionResult.fail("pick a macro to run")
        // The top-level run is depth 0, so with MAX_DEPTH 5 a macro at depth 4 can no longer call
        // another and nesting stops at five levels.
        if (state.depth + 1 >= MAX_DEPTH) {
            return ActionResult.fail("macros call each other more than $MAX_DEPTH deep — stopped to avoid a loop")
        }
        val path = findMacroPath(target) ?: return ActionResult.fail("macro not found: $target")
        val childId = runCatching {
            JSONObject(File(path).readText()).optString("id", target)
        }.getOrNull() ?: target
        // Only a direct self-call is refused here; longer cycles end at the depth limit.
        if (childId == state.macroId) return ActionResult.fail("a macro can't run itself")

        val trigger = "logic.runMacro:${state.macroId}"
        // Synchronous: the parent waits for the child and reports its result
        // and the variables it left behind, under its own execution log.
        val outcome = executeMacro(
            path, childId, trigger, state.event?.toString(), state.dryRun, state.runId, state.depth + 1,
        )
        // Child run variables are turned into strings, empty when stringify gives null, so the
        // output is plain JSON.
        val payload = JSONObject()
            .put("macroId", childId)
            .put("success", outcome.success)
            .put("reason", outcome.reason ?: JSONObject.NULL)
            .put(
                "vars",
                JSONObject(outcome.runVars.mapValues { (_, raw) -> TemplateResolver.stringify(raw).orEmpty() }),
            )
        // A failed child returns its payload as output together with the error, but the parent
        // does not store it as a step because the result is a failure.
        return if (outcome.success) ActionResult.ok(payload.toString())
        else ActionResult(false, output = payload.toString(), error = "macro failed: ${outcome.reason}")
    }

    /** Flip enabled, save the file, re-schedule or cancel its triggers and update the index. */
    private fun setMacroEnabled(target: String, enable: Boolean): ActionResult {
        // The order is file, then triggers, then index; a failure part way leaves the earlier
        // steps done and returns the exception message.
        if (target.isBlank()) return ActionResult.fail("pick a macro")
        val path = findMacroPath(target) ?: return ActionResult.fail("macro not found: $target")
        return try {
            val file = File(path)
            val macro = JSONObject(file.readText())
            val id = macro.optString("id", target)
            macro.put("enabled", enable)
            macro.put("updatedAt",
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date()))
            file.writeText(macro.toString(2))
            val triggers = (macro.optJSONArray("triggers") ?: JSONArray()).toString()
            // Enabling passes the saved trigger list for scheduling; disabling cancels by id only.
            if (enable) TriggerScheduler.scheduleMacro(this, id, path, triggers)
            else TriggerScheduler.cancelMacro(this, id)
            val index = MacroIndex(this)
            try { index.setEnabled(id, enable) } finally { index.close() }
            ActionResult.ok(JSONObject().put("macroId", id).put("enabled", enable).toString())
        } catch (e: Exception) {
            ActionResult.fail("could not change macro: ${e.message}")
        }
    }

    /** Resolve a macro UUID (or, as a convenience, its exact name) to its file. */
    private fun findMacroPath(idOrName: String): String? = try {
        // Tries the index id first, but only when its file still exists; otherwise reads every
        // indexed macro file and returns the first whose name matches ignoring case.
        val index = MacroIndex(this)
        try {
            index.get(idOrName)?.path?.takeIf { File(it).exists() }
                ?: index.all.firstOrNull { e ->
                    runCatching { JSONObject(File(e.path).readText()).optString("name") }.getOrNull()
                        ?.equals(idOrName, ignoreCase = true) == true
                }?.path
        } finally {
            index.close()
        }
    } catch (e: Exception) {
        // Any error reading the index counts as not found.
        null
    }

    // --- Bookkeeping ----------------------------------------------------

    private fun writeLog(log: ExecutionLog) {
        try {
            // One JSON Lines file per macro name, each run appended as one line.
            val dir = File(filesDir, "MobileAutomation/Executions/execution-logs")
            dir.mkdirs()
            // The name keeps letters, digits, "_" and "-" and is cut to 40 characters, so "Morning
            // run!" becomes "Morning_run_"; macros whose names clean to the same text share one
            // file.
            val name = Regex("[^A-Za-z0-9_-]").replace(log.macroName, "_").take(40)
            File(dir, "$name.jsonl").appendText(log.toJson().toString() + "\n")
        } catch (e: Exception) {
            // A log that can't be written never fails the run.
        }
    }

    private fun updateIndex(macroId: String) {
        try {
            val index = MacroIndex(this)
            // Records the run time for the given key; the index is closed even when the update
            // throws.
            try { index.setLastRun(macroId, System.currentTimeMillis()) } finally { index.close() }
        } catch (e: Exception) {
            // The last-run time is best effort.
        }
    }

    /**
     * Per-run state shared by the action loop, templates and variable actions; a nested macro gets
     * its own RunState.
     */
    inner class RunState(
        val macroId: String,
        val macro: JSONObject,
        val event: JSONObject?,
        val dryRun: Boolean,
        val depth: Int,
        val runId: String,
    ) {
        /**
         * Step outputs keyed by "#<index>", by action id and by outputVar; a later step with the
         * same key replaces the earlier value.
         */
        val steps = LinkedHashMap<String, Any?>()
        /**
         * Run-scoped variables; filled by run-scope writes and copied into RunOutcome at the end.
         */
        val runVars = LinkedHashMap<String, Any?>()
        /**
         * The same outputs under "step_<index>", used as the default content of file.saveJson.
         */
        val allResults = JSONObject()
        /**
         * The macro's declared "variables" act as defaults, passed after run and macro variables
         * and before globals.
         */
        private val defaults: Map<String, Any?> = macro.optJSONObject("variables")
            ?.let { vars -> vars.keys().asSequence().associateWith { vars.opt(it) } } ?: emptyMap()

        /**
         * A fresh scope on each call, with built-in values taken at this moment and the variable
         * sources in the order runVars, stored macro variables, defaults, globals.
         */
        fun scope(): TemplateResolver.Scope =
            TemplateResolver.Scope(
                builtins(),
                steps,
                listOf(runVars, store.macroVars(macroId), defaults, store.globalVars()),
                event,
            )

        /** Resolve now (runVars mutate with logic.setVariable, so never cache). */
        fun resolve(template: String, unresolved: MutableCollection<String>? = null): String {
            // Any names left unresolved are added to the caller's collection when one is given.
            val resolved = TemplateResolver.resolve(template, scope())
            unresolved?.addAll(resolved.unresolved)
            return resolved.text
        }

        fun putStep(index: Int, actionId: String, outputVar: String, output: String?) {
            // Output that looks like a JSON object or array is parsed so templates can reach into
            // its fields; anything else, or JSON that fails to parse, stays as the raw string.
            val parsed: Any? = output?.let {
                val trimmed = it.trim()
                try {
                    when {
                        trimmed.startsWith("{") -> JSONObject(trimmed)
                        trimmed.startsWith("[") -> JSONArray(trimmed)
                        else -> it
                    }
                } catch (e: Exception) {
                    it
                }
            }
            steps["#$index"] = parsed
            if (actionId.isNotBlank()) steps[actionId] = parsed
            // {{steps.<outputVar>}} is an alias for this step's output.
            if (outputVar.isNotBlank()) steps[outputVar] = parsed
            // A null output is stored as JSON null so the step still appears in allResults.
            allResults.put("step_$index", parsed ?: JSONObject.NULL)
        }

        private fun builtins(): Map<String, String> {
            val now = Date()
            // Formats share the same instant, so date, time and epoch always agree within one
            // resolve.
            fun f(p: String) = SimpleDateFormat(p, Locale.US).format(now)
            val iso = f("yyyy-MM-dd'T'HH:mm:ssXXX")
            return mapOf(
                "timestamp" to iso,
                "now" to iso,
                "date" to f("yyyy-MM-dd"), "time" to f("HH:mm"), "year" to f("yyyy"), "month" to f("MM"),
                "day" to f("dd"), "hour" to f("HH"), "minute" to f("mm"),
                "weekday" to SimpleDateFormat("EEEE", Locale.getDefault()).format(now),
                "epoch" to now.time.toString(),
                "device_model" to Build.MODEL.replace(Regex("[^A-Za-z0-9_-]"), "_"),
                "macro_name" to macro.optString("name", "macro"),
                "macro_id" to macroId,
                "run_id" to runId,
                "eventType" to (event?.optString("type", "") ?: ""),
            )
        }
    }

    /**
     * Collects condition checks and steps during one run and turns them into one JSON line for
     * writeLog.
     */
    class ExecutionLog(
        val macroId: String,
        val macroName: String,
        val triggerType: String,
        val startedAt: Long,
        val runId: String,
        val dryRun: Boolean,
        val depth: Int,
        val event: JSONObject?,
    ) {
        private val steps = ArrayList<JSONObject>()
        private val conditions = ArrayList<JSONObject>()
        private var success = false
        private var finishedAt = 0L
        private var reason: String? = null

        fun addStep(
            index: Int,
            action: JSONObject,
            input: Any?,
            success: Boolean,
            output: String?,
            error: String?,
            unresolved: Collection<String>,
            startedAt: Long,
            simulated: Boolean,
            attempts: Int,
            depth: Int,
        ) {
            steps += JSONObject().apply {
                put("index", index)
                put("id", action.optString("id"))
                put("type", action.optString("type"))
                action.optString("label").takeIf(String::isNotBlank)?.let { put("label", it) }
                action.optString("outputVar").takeIf(String::isNotBlank)?.let { put("outputVar", it) }
                put("success", success)
                put("depth", depth)
                put("durationMs", System.currentTimeMillis() - startedAt)
                if (input != null) put("input", input)
                // Outputs are redacted and then cut to 4000 characters; errors are redacted but
                // not shortened.
                if (output != null) put("output", LogRedactor.redactText(output).take(LOG_OUTPUT_CHARS))
                if (error != null) put("error", LogRedactor.redactText(error))
                // The same missing name can be collected several times across retries, so it is
                // listed once.
                if (unresolved.isNotEmpty()) put("unresolved", JSONArray(unresolved.distinct()))
                if (simulated) put("simulated", true)
                if (attempts > 1) put("attempts", attempts)
            }
        }

        /** Flow-control verdict: an IF branch evaluated, or a stop-if. */
        fun addFlow(index: Int, action: JSONObject, met: Boolean, detail: String, depth: Int) {
            steps += JSONObject().apply {
                put("index", index)
                put("id", action.optString("id"))
                put("type", action.optString("type"))
                put("flow", true)
                put("result", met)
                put("detail", detail)
                put("depth", depth)
                // Flow entries always count as successful steps; whether the branch was taken is
                // in "result".
                put("success", true)
            }
        }

        fun addCondition(type: String, met: Boolean, detail: String) {
            conditions += JSONObject().put("type", type).put("met", met).put("detail", detail)
        }

        fun finish(success: Boolean, reason: String? = null) {
            this.success = success
            this.finishedAt = System.currentTimeMillis()
            this.reason = reason
        }

        fun toJson(): JSONObject = JSONObject().apply {
            val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
            put("runId", runId)
            put("macroId", macroId)
            put("macroName", macroName)
            put("triggerType", triggerType)
            put("dryRun", dryRun)
            if (depth > 0) put("depth", depth)
            put("startedAt", iso.format(Date(startedAt)))
            // A log written before finish shows the current time as its end, and its duration,
            // negative in that case, is raised to 0.
            put("finishedAt", iso.format(Date(if (finishedAt > 0) finishedAt else System.currentTimeMillis())))
            put("durationMs", (finishedAt - startedAt).coerceAtLeast(0L))
            put("success", success)
            reason?.let { put("reason", it) }
            // The event is redacted like an action input, under the type "event".
            event?.let { put("event", LogRedactor.redact("event", it)) }
            if (conditions.isNotEmpty()) put("conditions", JSONArray(conditions))
            put("steps", JSONArray(steps))
        }
    }

    // --- Channel ---------------------------------------------------------

    private fun buildNotification(text: String): Notification =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a notification needs a channel, which onCreate creates first through
            // ensureChannel.
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
            .setContentTitle("qAutomate")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .setOngoing(true)
            .build()

    private fun ensureChannel() {
        // Notification channels exist from API 26, and the channel is created only once; low
        // importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Automation Engine", NotificationManager.IMPORTANCE_LOW).apply {
                        setShowBadge(false)
                    },
                )
            }
        }
    }

    private fun stopNotSticky(startId: Int): Int {
        // Tells Android not to restart the service for this start.
        stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun checkAndStop(startId: Int) {
        // Checked under the same lock as the running set, so a macro that starts meanwhile is
        // either seen here or not yet added.
        synchronized(lock) {
            if (runningMacros.isEmpty()) {
                stopSelf(maxOf(startId, lastClaimedStartId))
            }
        }
    }

    /**
     * The service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Written in onCreate, which Android always runs before the first onStartCommand.
     */
    private var foregroundOk = false

    /** The newest start id whose run has checked the running set; written under lock. */
    private var lastClaimedStartId = 0

    /**
     * A run's result for callers: success, the reason text for stops and failures, and a snapshot
     * of its run variables.
     */
    data class RunOutcome(val success: Boolean, val reason: String?, val runVars: Map<String, Any?>)

    companion object {
        private const val CHANNEL_ID = "automation_execution"
        private const val NOTIFICATION_ID = 2001
        /**
         * Bounds the loop passes of one macro run, counting flow markers too.
         */
        private const val MAX_STEPS = 5000
        /**
         * Deepest nesting of logic.runMacro, counting the top-level run.
         */
        private const val MAX_DEPTH = 5
        private const val LOG_OUTPUT_CHARS = 4000

        const val EXTRA_MACRO_PATH = "macro_path"
        const val EXTRA_MACRO_ID = "macro_id"
        const val EXTRA_TRIGGER_TYPE = "trigger_type"
        const val EXTRA_EVENT_PAYLOAD = "event_payload"
        const val EXTRA_DRY_RUN = "dry_run"
        const val EXTRA_RUN_ID = "run_id"

        /**
         * Kept in the companion, so it lasts as long as the process and is shared by every
         * instance of the service; always accessed under lock.
         */
        private val runningMacros = mutableSetOf<String>()
        private val lock = Any()

        /**
         * Actions that read or compute and are safe to execute under dry run.
         * Everything else is simulated and logged as such.
         */
        private val DRY_RUN_READS = setOf(
            "logic.maths", "logic.text", "logic.jsonParse", "logic.log", "logic.stop",
            "logic.setVariable", "logic.increment", "logic.clearVariable", "logic.runMacro",
            "device.getBattery", "device.getInfo", "device.getNetwork", "device.getNetworkInfo",
            "device.getStorageInfo",
            "http.get", "http.head", "http.options", "http.checkReachable",
            "file.read", "file.exists", "file.list",
            // Dry run drafts with a live AI call but never records the draft
            // into the history.
            "ai.write",
        )

        /** The message acts that can have their text drafted by the AI. */
        private val AI_MESSAGE_TYPES = setOf("whatsapp.send", "sms.send")

        /**
         * http.request runs in a dry run only for read methods: a missing method counts as GET,
         * "get" is uppercased and allowed, and POST is simulated.
         */
        fun dryRunExecutes(type: String, configuration: JSONObject): Boolean {
            if (type in DRY_RUN_READS) return true
            if (type == "http.request") {
                return configuration.optString("method", "GET").uppercase(Locale.US) in
                    setOf("GET", "HEAD", "OPTIONS")
            }
            return false
        }
    }
}
