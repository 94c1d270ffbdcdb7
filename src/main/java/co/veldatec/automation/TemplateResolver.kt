/*
 * Expands `{{ path | default }}` placeholders in strings and in JSON parameter trees. `resolve`
 * finds each placeholder and splits it into a path and an optional default. `lookup` then picks a
 * root from the `Scope` and `walk` follows the remaining segments, parsing JSON-looking strings as
 * it goes. `stringify` turns the found value into text. `resolveDeep` applies `resolve` to every
 * string leaf of a tree and collects the unresolved paths into the caller's list.
 */
package co.veldatec.automation

import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves `{{ path | default }}` placeholders in text and typed params.
 *
 * Path roots: built-ins, step outputs (`<step_id>`, `steps.<id>` or `step_<n>`,
 * optionally a JSON dotted path: `weather.forecast[0].high`), flow vars
 * (`vars.<name>` or `<name>`), trigger fields (`event.tag`).
 *
 * Mixed text keeps placeholder semantics (no quotes around substituted values);
 * [resolveDeep] walks typed params so JSON objects/arrays stay real objects.
 */
object TemplateResolver {

    /**
     * Holds the lookup roots. `steps` is read by step id and also by "#n" for `step_n` paths, and
     * `vars` is a list of frames searched in order.
     */
    class Scope(
        val builtins: Map<String, String> = emptyMap(),
        val steps: Map<String, Any?> = emptyMap(),
        val vars: List<Map<String, Any?>> = emptyList(),
        val event: JSONObject? = null,
    )

    /**
     * Lists each unresolved path in order of appearance, keeping duplicates, so the same path can
     * appear more than once.
     */
    data class Resolved(val text: String, val unresolved: List<String>)

    /**
     * The lazy `.*?` makes `{{a}} and {{b}}` two matches rather than one, and since `.` skips
     * newlines a placeholder cannot span lines.
     */
    private val PLACEHOLDER = Regex("""\{\{(.*?)\}\}""")

    fun resolve(template: String, scope: Scope): Resolved {
        /**
         * Text without `{{` skips the regex and returns unchanged with no unresolved paths.
         */
        if (!template.contains("{{")) return Resolved(template, emptyList())
        val unresolved = mutableListOf<String>()
        val out = PLACEHOLDER.replace(template) { match ->
            val body = match.groupValues[1]
            val pipe = body.indexOf('|')
            val path = (if (pipe >= 0) body.substring(0, pipe) else body).trim()
            // The split happens at the first pipe, so a path cannot contain one and any later
            // pipes stay part of the default.
            val default = if (pipe >= 0) unquote(body.substring(pipe + 1).trim()) else null
            val value = lookup(path, scope)
            val text = if (value != null) stringify(value) else null
            // A blank value falls back to the default, and only keeps its blank text when there is
            // no default: a value of "" with default 'n/a' gives "n/a".
            when {
                text != null && text.isNotBlank() -> text
                default != null -> default
                text != null -> text
                else -> {
                    // Only a null value with no default is reported, and the placeholder becomes
                    // an empty string.
                    unresolved.add(path)
                    ""
                }
            }
        }
        return Resolved(out, unresolved)
    }

    fun lookup(path: String, scope: Scope): Any? {
        // Blank paths like `{{ }}` trim to empty and resolve to null.
        if (path.isEmpty()) return null
        val parts = splitPath(path)
        if (parts.isEmpty()) return null
        val head = parts[0]
        val rest = parts.drop(1)
        // The `steps`, `vars` and `event` prefixes only apply when a segment follows, so a bare
        // `steps` is treated as an ordinary name below.
        return when {
            head == "steps" && rest.isNotEmpty() ->
                walk(scope.steps[rest[0]], rest.drop(1))
            head == "vars" && rest.isNotEmpty() ->
                walk(findVar(rest[0], scope), rest.drop(1))
            head == "event" && rest.isNotEmpty() ->
                walk(scope.event, rest)
            // `step_2` reads the step stored under "#2". A suffix that is not a number, as in
            // `step_x`, falls through to the name rules.
            head.startsWith("step_") && head.removePrefix("step_").toIntOrNull() != null ->
                walk(scope.steps["#" + head.removePrefix("step_")], rest)
            // Builtins match only single-segment paths, and they win over a var or step with the
            // same name.
            rest.isEmpty() && scope.builtins.containsKey(head) -> scope.builtins[head]
            else -> {
                // A var holding null counts as absent, so the search continues with step ids and
                // finally treats the whole path as event fields.
                val asVar = findVar(head, scope)
                when {
                    asVar != null -> walk(asVar, rest)
                    scope.steps.containsKey(head) -> walk(scope.steps[head], rest)
                    else -> walk(scope.event, parts)
                }
            }
        }
    }

    private fun findVar(name: String, scope: Scope): Any? {
        // The first frame containing the name wins, so earlier frames shadow later ones.
        for (frame in scope.vars) {
            if (frame.containsKey(name)) return frame[name]
        }
        return null
    }

    /** Step paths `prayer1.times[0]` → ["prayer1","times","0"]. Empty segments dropped. */
    fun splitPath(path: String): List<String> =
        path.replace(Regex("""\[(\d+)\]"""), ".$1")
            .split('.')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /** Walk one segment at a time, opening JSON strings lazily so intermediate
     *  steps stay navigable (`steps.weather.forecast[0].high`). */
    private fun walk(start: Any?, parts: List<String>): Any? {
        var cur = start
        for (part in parts) {
            // A missing key, an index out of range or not numeric, or a scalar reached before the
            // last segment all make the result null.
            cur = parseIfJson(cur) ?: return null
            cur = when (cur) {
                is JSONObject -> if (cur.has(part)) cur.opt(part) else return null
                is JSONArray -> part.toIntOrNull()?.let { i ->
                    if (i in 0 until cur.length()) cur.opt(i) else null
                } ?: return null
                is Map<*, *> -> @Suppress("UNCHECKED_CAST") (cur as Map<String, Any?>)
                    .let { if (it.containsKey(part)) it[part] else return null }
                is List<*> -> part.toIntOrNull()?.let { cur.getOrNull(it) } ?: return null
                else -> return null
            }
        }
        // A JSON null leaf becomes null so `resolve` treats it as missing; with no segments the
        // start value is returned unparsed.
        return if (cur == JSONObject.NULL) null else cur
    }

    /**
     * Only strings whose trimmed text starts with `{` or `[` are parsed, and malformed JSON
     * returns the original string.
     */
    private fun parseIfJson(v: Any?): Any? {
        if (v is String) {
            val t = v.trim()
            try {
                if (t.startsWith("{")) return JSONObject(t)
                if (t.startsWith("[")) return JSONArray(t)
            } catch (_: Exception) { /* keep as string */ }
        }
        return v
    }

    /** Render a resolved value as text; null for null and JSON null. JSON objects/arrays,
     *  maps and lists use the org.json string form. */
    fun stringify(v: Any?): String? {
        // Whole doubles below 1e15 drop the fraction: 3.0 gives "3", 2.5 gives "2.5", and 1e20
        // gives "1.0E20".
        if (v == null || v == JSONObject.NULL) return null
        return when (v) {
            is String -> v
            is Double -> if (v.isFinite() && v == floor(v) && abs(v) < 1e15) v.toLong().toString()
                         else v.toString()
            is Float -> stringify(v.toDouble())
            is BigDecimal -> v.stripTrailingZeros().toPlainString()
            is Number -> v.toString()
            is Boolean -> v.toString()
            is JSONObject -> v.toString()
            is JSONArray -> v.toString()
            is Map<*, *> -> JSONObject(v).toString()
            is List<*> -> JSONArray(v).toString()
            else -> v.toString()
        }
    }

    /**
     * Strips one matching pair of outer quotes: 'n/a' gives n/a, while a lone quote is shorter
     * than two characters and is kept.
     */
    private fun unquote(s: String): String =
        if (s.length >= 2 && ((s.startsWith("'") && s.endsWith("'")) ||
                (s.startsWith("\"") && s.endsWith("\"")))) s.substring(1, s.length - 1) else s

    /**
     * Typed param resolution: JSON tree in, JSON tree out. String leaves are
     * interpolated via [resolve]; paths that could not be resolved are reported
     * via [unresolved]. Other leaves are returned as they are.
     */
    fun resolveDeep(value: Any?, scope: Scope, unresolved: MutableList<String>): Any? =
        when (value) {
            is String -> {
                // A string leaf always comes back as a string, so a placeholder pointing at an
                // object yields that object's JSON text.
                val r = resolve(value, scope)
                unresolved.addAll(r.unresolved)
                r.text
            }
            is JSONObject -> JSONObject().also { out ->
                value.keys().forEach { out.put(it, resolveDeep(value.opt(it), scope, unresolved)) }
            }
            is JSONArray -> JSONArray().also { out ->
                for (i in 0 until value.length()) out.put(resolveDeep(value.opt(i), scope, unresolved))
            }
            else -> value
        }
}
