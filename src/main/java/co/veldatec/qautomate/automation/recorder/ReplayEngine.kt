/*
 * Plays recorded steps back on the active window through the recorder's accessibility service:
 * each step's selector is looked for until its timeout, then the node (or its nearest clickable
 * or scrollable ancestor) is clicked, long clicked, typed into or scrolled; a window step waits
 * for its window. The first failing step ends the replay with its error.
 */
package co.veldatec.qautomate.automation.recorder

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONArray
import org.json.JSONObject

object ReplayEngine {
    private const val POLL_MS = 200L

    /** ok, the error of the step that failed, and a log with one entry per step. */
    data class Result(val ok: Boolean, val error: String?, val log: JSONObject)

    /** [ectx] fills {{name}} placeholders in typed text. */
    fun replaySteps(ctx: Context, steps: List<RecordedStep>, ectx: Map<String, String> = emptyMap()): Result {
        val entries = JSONArray()
        val log = JSONObject().put("steps", entries)
        for (step in steps) {
            val r = replayOne(ctx, step, ectx)
            entries.put(JSONObject().put("id", step.id).put("action", step.action).put("ok", r.ok).put("error", r.error))
            if (!r.ok) return Result(false, r.error, log)
        }
        return Result(true, null, log)
    }

    fun replayOne(ctx: Context, step: RecordedStep, ectx: Map<String, String> = emptyMap()): Result {
        if (RecorderAccessibilityService.instance == null) return fail("service_not_running")
        val deadline = System.currentTimeMillis() + step.timeoutMs
        if (step.action == "window") {
            while (true) {
                val root = RecorderAccessibilityService.rootInActiveWindowSafe()
                if (root != null && (step.selector.packageName.isEmpty() || root.packageName?.toString() == step.selector.packageName)) return ok()
                if (System.currentTimeMillis() >= deadline) return fail("window_not_found: ${step.selector.packageName}")
                Thread.sleep(POLL_MS)
            }
        }
        var node: AccessibilityNodeInfo?
        while (true) {
            node = RecorderAccessibilityService.rootInActiveWindowSafe()?.let { find(it, step.selector) }
            if (node != null || System.currentTimeMillis() >= deadline) break
            Thread.sleep(POLL_MS)
        }
        node ?: return fail("node_not_found: ${describe(step.selector)}")
        val done = when (step.action) {
            "long_click" -> actionable(node) { it.isLongClickable }.performAction(AccessibilityNodeInfo.ACTION_LONG_CLICK)
            "type" -> {
                val text = ectx.entries.fold(step.textParam ?: "") { acc, (k, v) -> acc.replace("{{$k}}", v) }
                node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
                    putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
                })
            }
            "scroll" -> actionable(node) { it.isScrollable }.performAction(
                if (step.scrollForward) AccessibilityNodeInfo.ACTION_SCROLL_FORWARD else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
            )
            else -> actionable(node) { it.isClickable }.performAction(AccessibilityNodeInfo.ACTION_CLICK)
        }
        return if (done) ok() else fail("${step.action}_failed: ${describe(step.selector)}")
    }

    /** Performs a system-wide action: back, home, recents, notifications, quick_settings or lock. */
    fun globalAction(action: String): Result {
        val svc = RecorderAccessibilityService.instance ?: return fail("service_not_running")
        val id = when (action) {
            "back" -> AccessibilityService.GLOBAL_ACTION_BACK
            "home" -> AccessibilityService.GLOBAL_ACTION_HOME
            "recents" -> AccessibilityService.GLOBAL_ACTION_RECENTS
            "notifications" -> AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
            "quick_settings" -> AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS
            "lock" -> AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN
            else -> return fail("unknown_global_action: $action")
        }
        return if (svc.performGlobalAction(id)) ok() else fail("global_failed: $action")
    }

    /**
     * The best match for [sel] under [root]: the resource id when there is one, else text or
     * description with the class, else the recorded path from the root.
     */
    private fun find(root: AccessibilityNodeInfo, sel: UiSelector): AccessibilityNodeInfo? {
        val all = mutableListOf<AccessibilityNodeInfo>()
        fun walk(n: AccessibilityNodeInfo) {
            all.add(n)
            for (i in 0 until n.childCount) n.getChild(i)?.let { walk(it) }
        }
        walk(root)
        fun classOk(n: AccessibilityNodeInfo) = sel.className.isEmpty() || n.className?.toString() == sel.className
        if (sel.viewId.isNotEmpty()) all.firstOrNull { it.viewIdResourceName == sel.viewId && classOk(it) }?.let { return it }
        if (sel.text.isNotEmpty()) all.firstOrNull { it.text?.toString() == sel.text && classOk(it) }?.let { return it }
        if (sel.contentDescription.isNotEmpty()) all.firstOrNull { it.contentDescription?.toString() == sel.contentDescription && classOk(it) }?.let { return it }
        if (sel.path.isEmpty()) return null
        var cur: AccessibilityNodeInfo = root
        for (seg in sel.path.drop(1)) cur = cur.takeIf { seg.index < it.childCount }?.getChild(seg.index) ?: return null
        return cur.takeIf { classOk(it) }
    }

    private fun actionable(node: AccessibilityNodeInfo, can: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo {
        var cur: AccessibilityNodeInfo? = node
        while (cur != null) {
            if (can(cur)) return cur
            cur = cur.parent
        }
        return node
    }

    private fun describe(sel: UiSelector) = sel.viewId.ifEmpty { sel.text.ifEmpty { sel.contentDescription.ifEmpty { sel.className } } }

    private fun ok() = Result(true, null, JSONObject())
    private fun fail(error: String) = Result(false, error, JSONObject())
}
