/*
 * Parses one JSON document from a string by recursive descent, with a single cursor that every
 * helper reads and advances. parse reads one value and then allows only whitespace before the end.
 * Objects become LinkedHashMap in key order, arrays become mutable lists, and numbers become
 * Double. true, false and null become their Kotlin values. Every error throws EffectException with
 * code E_MODEL_PARSE and the cursor offset. The cursor is never reset, so a second parse on the
 * same instance starts at the end and fails with "unexpected end".
 */
package app.effects

import com.gravix.effects.EffectException

class JsonParser(private val text: String) {
    /**
     * Index of the next unread character, shared by all methods. After a successful parse it
     * equals text.length.
     */
    private var pos = 0

    fun parse(): Any? {
        skipWhitespace(); val v = parseValue(1); skipWhitespace()
        // Rejects extra content after the value. For "1 2", the value 1 is read and whitespace is
        // skipped to offset 2, which is not 3, so it fails.
        if (pos != text.length) fail("trailing data"); return v
    }

    private fun parseValue(depth: Int): Any? {
        val s = text
        // parse starts at depth 1, and each object member or array element adds one, so a value at
        // depth 65 fails.
        if (depth > 64) fail("nested too deep")
        if (pos >= s.length) fail("unexpected end")
        return when (val c = s[pos]) {
            '{' -> {
                pos++; val map = LinkedHashMap<String, Any?>(); skipWhitespace()
                // Handles "{}" before the loop, because the loop requires a key.
                if (pos < s.length && s[pos] == '}') {
                    pos++; return map
                }
                while (true) {
                    skipWhitespace(); if (pos >= s.length || s[pos] != '"') fail("expected key")
                    val k = parseString(); skipWhitespace()
                    if (pos >= s.length || s[pos] != ':') fail("expected ':'")
                    // Removing first means a duplicate key keeps its last value and also moves to
                    // its last position. {"a":1,"b":2,"a":3} iterates b=2, then a=3.
                    pos++; skipWhitespace(); map.remove(k); map[k] = parseValue(depth + 1)
                    // After a comma the loop demands a quote, so a trailing comma as in {"a":1,}
                    // fails with "expected key".
                    skipWhitespace(); if (pos < s.length && s[pos] == ',') {
                        pos++; continue
                    }
                    if (pos >= s.length || s[pos] != '}') fail("expected ',' or '}'")
                    pos++; return map
                }
            }

            '[' -> {
                pos++; val list = mutableListOf<Any?>(); skipWhitespace()
                if (pos < s.length && s[pos] == ']') {
                    pos++; return list
                }
                while (true) {
                    // A trailing comma as in [1,] reaches parseValue at ']', which falls to the
                    // number branch and fails with "bad number".
                    skipWhitespace(); list.add(parseValue(depth + 1)); skipWhitespace()
                    if (pos < s.length && s[pos] == ',') {
                        pos++; continue
                    }
                    if (pos >= s.length || s[pos] != ']') fail("expected ',' or ']'")
                    pos++; return list
                }
            }

            '"' -> parseString()
            't' -> {
                // Only the prefix is checked here. "trueX" is rejected later, as trailing data or
                // a missing separator.
                if (!s.startsWith("true", pos)) fail("bad literal"); pos += 4; true
            }

            'f' -> {
                if (!s.startsWith("false", pos)) fail("bad literal"); pos += 5; false
            }

            'n' -> {
                if (!s.startsWith("null", pos)) fail("bad literal"); pos += 4; null
            }

            else -> {
                // Number grammar: an optional '-', then either a single '0' or a run of digits, an
                // optional fraction and an optional exponent. Any other starting character also
                // lands here and fails with "bad number". "-0.5e+2" yields -50.0, and "01" stops
                // after the '0'.
                val start = pos
                if (pos < s.length && s[pos] == '-') pos++
                if (pos < s.length && s[pos] == '0') pos++
                else if (skipDigits() == 0) fail("bad number")
                if (pos < s.length && s[pos] == '.') {
                    pos++; if (skipDigits() == 0) fail("bad fraction")
                }
                if (pos < s.length && (s[pos] == 'e' || s[pos] == 'E')) {
                    pos++; if (pos < s.length && (s[pos] == '+' || s[pos] == '-')) pos++
                    if (skipDigits() == 0) fail("bad exponent")
                }
                s.substring(start, pos).toDouble()
            }
        }
    }

    private fun parseString(): String {
        // Callers call this only with pos on the opening quote, which pos++ skips.
        val s = text; pos++; val sb = StringBuilder()
        while (pos < s.length) {
            val c = s[pos++]
            if (c == '"') return sb.toString()
            // Raw characters below U+0020 must be escaped.
            if (c.code < 0x20) fail("control character in string")
            if (c != '\\') {
                sb.append(c); continue
            }
            if (pos >= s.length) fail("bad escape")
            when (val e = s[pos++]) {
                '"' -> sb.append('"'); '\\' -> sb.append('\\'); '/' -> sb.append('/')
                'b' -> sb.append('\b'); 'f' -> sb.append('\u000C'); 'n' -> sb.append('\n')
                'r' -> sb.append('\r'); 't' -> sb.append('\t')
                'u' -> {
                    if (pos + 4 > s.length) fail("bad \\u escape"); var cp = 0
                    for (i in 0 until 4) {
                        val d = Character.digit(s[pos + i], 16)
                        // Character.digit also accepts non-ASCII digits; only ASCII hex is allowed
                        if (d < 0 || s[pos + i] > 'f') fail("bad \\u escape"); cp = cp * 16 + d
                    }
                    pos += 4; sb.append(cp.toChar())
                }

                else -> fail("bad escape")
            }
        }
        // Reached when the text ends before a closing quote.
        fail("unterminated string")
    }

    private fun skipDigits(): Int {
        val s = text; val start = pos
        // Returns the number of digits consumed, and callers treat 0 as missing digits.
        while (pos < s.length && s[pos] in '0'..'9') pos++; return pos - start
    }

    private fun skipWhitespace() {
        val s = text
        // Only space, tab, LF and CR count as whitespace.
        while (pos < s.length && (s[pos] == ' ' || s[pos] == '\t' || s[pos] == '\n' || s[pos] == '\r')) pos++
    }

    /**
     * The Nothing return type lets callers use fail in expression position. The message reports
     * the cursor at the failure.
     */
    private fun fail(msg: String): Nothing = throw EffectException(
        "E_MODEL_PARSE",
        "JSON: $msg at $pos"
    )
}
