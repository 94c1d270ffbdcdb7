/*
 * Evaluates the arithmetic of logic.maths once its variables are expanded: numbers, + - * / %,
 * unary minus and parentheses, by recursive descent. Anything else throws with the position.
 */
package co.veldatec.qautomate.automation.actions

object SafeMath {
    fun eval(expression: String): Double {
        val p = Parser(expression)
        val v = p.sum()
        p.skipSpaces()
        if (p.pos < expression.length) p.fail("unexpected '${expression[p.pos]}'")
        return v
    }

    private class Parser(val s: String) {
        var pos = 0

        fun fail(msg: String): Nothing = throw IllegalArgumentException("maths: $msg at ${pos + 1} in \"$s\"")

        fun skipSpaces() { while (pos < s.length && s[pos].isWhitespace()) pos++ }

        fun take(c: Char): Boolean {
            skipSpaces()
            if (pos < s.length && s[pos] == c) { pos++; return true }
            return false
        }

        fun sum(): Double {
            var v = product()
            while (true) v = when {
                take('+') -> v + product()
                take('-') -> v - product()
                else -> return v
            }
        }

        fun product(): Double {
            var v = unary()
            while (true) v = when {
                take('*') -> v * unary()
                take('/') -> v / unary()
                take('%') -> v % unary()
                else -> return v
            }
        }

        fun unary(): Double = when {
            take('-') -> -unary()
            take('+') -> unary()
            else -> atom()
        }

        fun atom(): Double {
            if (take('(')) {
                val v = sum()
                if (!take(')')) fail("missing ')'")
                return v
            }
            skipSpaces()
            val start = pos
            while (pos < s.length && (s[pos].isDigit() || s[pos] == '.')) pos++
            if (start == pos) fail(if (pos < s.length) "unexpected '${s[pos]}'" else "number expected")
            return s.substring(start, pos).toDoubleOrNull() ?: fail("bad number '${s.substring(start, pos)}'")
        }
    }
}
