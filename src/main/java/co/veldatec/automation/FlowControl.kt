/*
 * Works out which steps of a flat step list run under If / Else if / Else / End if blocks, and
 * evaluates each branch's condition. plan walks the step type ids once, keeping a stack of open
 * blocks. From that walk it builds the jump tables from each branch to its next sibling and to its
 * closing End if, the nesting depths, and the first structural error. compare is separate and
 * pure: it trims both strings and hands numeric operators to num and time operators to timeMs.
 */
package co.veldatec.automation

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Flow control blocks (If / Else-if / Else / End-if): a branch either RUNS the steps its
 * condition selects or SKIPS them.
 *
 * This object holds the marker ids, the condition operator list, the comparison math and the
 * block→jump [plan].
 */
object FlowControl {
    const val IF = "logic.if"
    const val ELSE_IF = "logic.elseIf"
    const val ELSE = "logic.else"
    const val END_IF = "logic.endIf"

    /** The marker ids that open/continue/close a block. */
    val MARKERS = setOf(IF, ELSE_IF, ELSE, END_IF)

    /** Every condition operator the block supports. */
    val OPS = listOf(
        "equals", "notEquals", "contains", "notContains", "startsWith", "endsWith",
        "isEmpty", "notEmpty", "gt", "gte", "lt", "lte", "matches",
        "olderThanMinutes", "newerThanMinutes")

    /** Date shapes [timeMs] tries, most specific first. */
    private val ISO_PATTERNS = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")

    /**
     * The block→jump plan derived from a flat 0-based list of step type ids. Indices are 0-based.
     *
     *  - [nextBranch]: opener/elseIf index → index of its next sibling branch (else / elseIf / endIf).
     *  - [endOf]: if/elseIf/else index → index of its enclosing block's `logic.endIf`.
     *  - [depth]: per-step nesting depth (openers sit at the OUTER block's depth).
     *  - [error]: a non-null human message on the first structurally-bad block (else/elseIf outside a block,
     *    else/elseIf after an else, endIf with no if, or an if never closed). [plan] tolerates bad blocks
     *    (no crash, no stray jump).
     */
    data class Plan(
        val nextBranch: Map<Int, Int>,
        val endOf: Map<Int, Int>,
        val depth: List<Int>,
        val error: String?)

    /**
     * Example: [if, x, else, y, endIf] gives nextBranch {0→2}, endOf {0→4, 2→4} and depth
     * [0,1,0,1,0]. No jump leaves the else, so it falls through to the End if.
     */
    fun plan(types: List<String>): Plan {
        val nextBranch = LinkedHashMap<Int, Int>(); val endOf = LinkedHashMap<Int, Int>()
        val depth = MutableList(types.size) { 0 }
        var error: String? = null
        // stack frames: [openerIndex, branchIndex, branchIndex, ...] of the block currently open.
        val stack = ArrayDeque<MutableList<Int>>()
        for ((i, t) in types.withIndex()) {
            when (t) {
                // The opener takes the depth before its own frame is pushed, so it sits at the
                // outer depth, and its body steps end up one level deeper.
                IF -> { depth[i] = stack.size; stack.addLast(mutableListOf(i)) }
                ELSE_IF, ELSE -> {
                    val frame = stack.lastOrNull()
                    if (frame == null) {
                        // Only the first error is kept. The stray step joins no frame and keeps
                        // its initial depth of 0. Step numbers in messages are 1-based.
                        if (error == null) error = "Step ${i + 1}: “${label(t)}” has no “If” above it"
                    } else if (types[frame.last()] == ELSE) {
                        if (error == null) error = "Step ${i + 1}: “${label(t)}” comes after “Else” in the same block"
                    } else {
                        // This chains the previous branch to this one and places the branch at its
                        // opener's depth.
                        nextBranch[frame.last()] = i; frame.add(i); depth[i] = stack.size - 1
                    }
                }
                END_IF -> {
                    val frame = stack.removeLastOrNull()
                    if (frame == null) {
                        if (error == null) error = "Step ${i + 1}: “End if” has no “If” above it"
                    } else {
                        // Every branch of the closed block, the opener included, maps to this End
                        // if.
                        for (o in frame) endOf[o] = i
                        // The last branch's nextBranch → endIf, UNLESS it's an else (which falls through).
                        val last = frame.last()
                        if (types[last] != ELSE) nextBranch[last] = i
                        // The frame is already popped, so End if gets the same depth as its
                        // opener.
                        depth[i] = stack.size
                    }
                }
                else -> depth[i] = stack.size
            }
        }
        if (stack.isNotEmpty() && error == null)
            // When several blocks stay open, only the innermost one is named, and only if no
            // earlier error was found.
            error = "Step ${stack.last().first() + 1}: “If” is never closed with “End if”"
        return Plan(nextBranch, endOf, depth, error)
    }

    /**
     * Ids other than Else if and Else are shown as the raw id.
     */
    private fun label(t: String) = when (t) { ELSE_IF -> "Else if"; ELSE -> "Else"; else -> t }

    /** Plain words for an operator. */
    fun opWords(op: String) = when (op) {
        "equals", "==" -> "is"; "notEquals", "!=" -> "is not"
        "contains" -> "contains"; "notContains" -> "does not contain"
        "startsWith" -> "starts with"; "endsWith" -> "ends with"
        "isEmpty" -> "is empty"; "notEmpty" -> "is not empty"
        "gt", ">" -> "is more than"; "gte", ">=" -> "is at least"
        "lt", "<" -> "is less than"; "lte", "<=" -> "is at most"
        "matches" -> "matches"
        "olderThanMinutes" -> "is older than (min)"; "newerThanMinutes" -> "is newer than (min)"
        else -> op
    }

    /**
     * The pure condition math. [nowMs] is injected so the time ops are deterministic.
     */
    fun compare(left: String, op: String, right: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        // Both sides are trimmed. The text operators below ignore case.
        val l = left.trim(); val r = right.trim()
        // An unknown operator never matches.
        return when (op) {
            "equals", "==" -> l.equals(r, true)
            "notEquals", "!=" -> !l.equals(r, true)
            "contains" -> l.contains(r, true)
            "notContains" -> !l.contains(r, true)
            "startsWith" -> l.startsWith(r, true)
            "endsWith" -> l.endsWith(r, true)
            "isEmpty" -> l.isEmpty()
            "notEmpty" -> l.isNotEmpty()
            "gt", ">" -> num(l, r) { a, b -> a > b }
            "gte", ">=" -> num(l, r) { a, b -> a >= b }
            "lt", "<" -> num(l, r) { a, b -> a < b }
            "lte", "<=" -> num(l, r) { a, b -> a <= b }
            "matches" -> runCatching { Regex(r).containsMatchIn(l) }.getOrDefault(false)
            "olderThanMinutes" -> { val t = timeMs(l) ?: return true; (r.toDoubleOrNull()?.let { nowMs - t > it * 60000.0 } ?: false) }
            "newerThanMinutes" -> { val t = timeMs(l) ?: return false; (r.toDoubleOrNull()?.let { nowMs - t <= it * 60000.0 } ?: false) }
            else -> false
        }
    }

    /** Numeric compare. Returns false unless BOTH sides parse — a non-numeric side simply doesn't match. */
    private fun num(l: String, r: String, f: (Double, Double) -> Boolean): Boolean {
        // Both sides must parse; for example, "10" gt "abc" is false.
        val a = l.toDoubleOrNull() ?: return false; val b = r.toDoubleOrNull() ?: return false; return f(a, b)
    }

    /** Parse an epoch-ms number or a few ISO-8601 shapes to epoch millis (UTC); null if unparseable. */
    @Suppress("SimpleDateFormat")
    fun timeMs(s: String): Long? {
        if (s.isBlank()) return null
        // A plain number is taken as epoch milliseconds, with any fraction dropped. It is never
        // treated as a date.
        s.trim().toDoubleOrNull()?.let { return it.toLong() }
        // A pattern that fails throws inside runCatching, and the loop moves on. A successful
        // parse returns straight out of timeMs. parse can succeed on just the start of the text,
        // so the longer patterns must come first or the time part would be lost.
        for (p in ISO_PATTERNS) runCatching {
            val f = SimpleDateFormat(p, Locale.US)
            // Non-lenient parsing rejects out-of-range fields. Patterns with no offset are read as
            // UTC.
            f.isLenient = false; f.timeZone = TimeZone.getTimeZone("UTC")
            return f.parse(s.trim())!!.time
        }
        return null
    }
}
