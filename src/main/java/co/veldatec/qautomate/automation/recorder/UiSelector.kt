/*
 * Describes one UI element by what an accessibility node reports, and moves that description to
 * and from JSON. fromNode reads the node's fields, cuts text and content description to 120
 * characters, takes screen bounds and builds a root-first path by walking up through parents.
 * toJson and from are inverses over the same keys. Missing string fields read back as empty
 * strings. Null bounds are written as JSON null, which optJSONObject reads back as null.
 */
package co.veldatec.qautomate.automation.recorder

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONArray
import org.json.JSONObject

/**
 * A selector identifying a single UI element. The recorder captures every field
 * that is available: package, class, resource id, text, content description, window title,
 * the structural path from the root and the on-screen bounds.
 */
data class UiSelector(
    val packageName: String = "",
    val className: String = "",
    val viewId: String = "",
    val text: String = "",
    val contentDescription: String = "",
    val windowTitle: String = "",
    val path: List<PathSegment> = emptyList(),   // root-first: [(className, indexAmongParentChildren)]
    val bounds: Bounds? = null,
) {
    data class Bounds(val left: Int, val top: Int, val right: Int, val bottom: Int) {
        /**
         * Short keys l, t, r, b; Bounds.from reads the same keys, so both must change together.
         */
        fun toJson(): JSONObject = JSONObject().put("l", left).put("t", top).put("r", right).put("b", bottom)
        /**
         * Float division keeps half pixels, e.g. left 10 and right 31 give 20.5.
         */
        fun centerX(): Float = (left + right) / 2f
        fun centerY(): Float = (top + bottom) / 2f
        companion object {
            /**
             * A null object gives null bounds, while a present object with missing keys gives
             * zeros.
             */
            fun from(o: JSONObject?): Bounds? = o?.let { Bounds(it.optInt("l"), it.optInt("t"), it.optInt("r"), it.optInt("b")) }
        }
    }

    /**
     * index is the position among the parent's children; it is 0 for the topmost node or when no
     * child matched.
     */
    data class PathSegment(val className: String, val index: Int)

    fun toJson(): JSONObject {
        val pathJson = JSONArray()
        for (seg in path) {
            pathJson.put(JSONObject().put("className", seg.className).put("index", seg.index))
        }
        return JSONObject()
            .put("packageName", packageName)
            .put("className", className)
            .put("viewId", viewId)
            .put("text", text)
            .put("contentDescription", contentDescription)
            .put("windowTitle", windowTitle)
            .put("path", pathJson)
            .put("bounds", bounds?.toJson() ?: JSONObject.NULL)
    }

    companion object {
        fun from(o: JSONObject): UiSelector {
            val path = mutableListOf<PathSegment>()
            o.optJSONArray("path")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped, so the path can be shorter than
                    // the stored array.
                    val seg = arr.optJSONObject(i) ?: continue
                    path.add(PathSegment(seg.optString("className"), seg.optInt("index")))
                }
            }
            return UiSelector(
                packageName = o.optString("packageName"),
                className = o.optString("className"),
                viewId = o.optString("viewId"),
                text = o.optString("text"),
                contentDescription = o.optString("contentDescription"),
                windowTitle = o.optString("windowTitle"),
                path = path,
                bounds = Bounds.from(o.optJSONObject("bounds")),
            )
        }

        /** Capture a selector for a concrete AccessibilityNodeInfo. */
        fun fromNode(node: AccessibilityNodeInfo, windowTitle: String = ""): UiSelector {
            // getBoundsInScreen fills the Rect in place, giving screen rather than parent-relative
            // coordinates.
            val rect = Rect().also { node.getBoundsInScreen(it) }
            return UiSelector(
                packageName = node.packageName?.toString().orEmpty(),
                className = node.className?.toString().orEmpty(),
                viewId = node.viewIdResourceName.orEmpty(),
                text = node.text?.toString().orEmpty().take(120),
                contentDescription = node.contentDescription?.toString().orEmpty().take(120),
                windowTitle = windowTitle,
                path = buildPath(node),
                bounds = Bounds(rect.left, rect.top, rect.right, rect.bottom),
            )
        }

        private fun buildPath(node: AccessibilityNodeInfo?): List<PathSegment> {
            val path = ArrayDeque<PathSegment>()
            var cur = node
            var guard = 0
            // The guard caps the walk at 24 levels; for deeper nodes only the 24 nearest levels
            // are kept, so the first segment is then not the root.
            while (cur != null && guard < 24) {
                guard++
                val parent = cur.parent
                var idx = 0
                if (parent != null) {
                    for (i in 0 until parent.childCount) {
                        // Compared with equals; if nothing matches, idx stays 0.
                        if (parent.getChild(i) == cur) { idx = i; break }
                    }
                }
                // Adding at the front makes the list root-first although the walk goes upward.
                path.addFirst(PathSegment(cur.className?.toString().orEmpty(), idx))
                cur = parent
            }
            return path.toList()
        }
    }
}
