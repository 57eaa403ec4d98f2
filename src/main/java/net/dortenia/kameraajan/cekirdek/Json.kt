/*
 * Parses JSON text into plain Kotlin maps, lists, strings, doubles, booleans and nulls, and writes
 * such values back to text. oku runs a one-shot Okuyucu whose cursor i is advanced by mutually
 * recursive parse methods starting from deger. yaz picks a branch by runtime type and recurses
 * into maps and iterables. Failed require checks and explicit throws raise
 * IllegalArgumentException.
 */
package net.dortenia.kameraajan.cekirdek

/**
 * Asgari JSON okuyucu/yazıcı. Sözleşme:
 *  - Nesne → Map<String, Any?>, Dizi → List<Any?>, Metin → String, Sayı → Double,
 *    Mantık → Boolean, null → null.
 */
object Json {
    fun oku(metin: String): Any? {
        val o = Okuyucu(metin)
        o.bosluk()
        val d = o.deger()
        o.bosluk()
        // Rejects trailing content: for "1 2", sayi stops at index 1 and bosluk moves to 2, which
        // is not the length 3, so it throws.
        require(o.i == metin.length) { "JSON sonunda fazlalık" }
        return d
    }

    fun yaz(d: Any?): String = StringBuilder().also { yaz(d, it) }.toString()

    /**
     * The first matching branch wins, so strings are caught before the fallback, and unknown types
     * are written as their quoted toString text.
     */
    private fun yaz(d: Any?, sb: StringBuilder): Any = when (d) {
        null -> sb.append("null")
        is String -> metin(d, sb)
        is Boolean -> sb.append(d)
        is Int, is Long -> sb.append(d.toString())
        is Number -> {
            // Whole values under 1e15 are written without a fraction, so 3.0 becomes 3 while 2.5
            // stays 2.5; NaN and infinities become null because JSON has no form for them.
            val v = d.toDouble()
            if (v.isNaN() || v.isInfinite()) sb.append("null")
            else if (v == kotlin.math.floor(v) && kotlin.math.abs(v) < 1e15) sb.append(v.toLong())
            else sb.append(v)
        }
        is Map<*, *> -> {
            sb.append('{'); var ilk = true
            for ((k, v) in d) {
                if (!ilk) sb.append(','); ilk = false
                // Keys are turned into strings with a template, so an Int key 1 is written as "1".
                metin("$k", sb); sb.append(':'); yaz(v, sb)
            }
            sb.append('}')
        }
        is Iterable<*> -> {
            sb.append('['); var ilk = true
            for (v in d) { if (!ilk) sb.append(','); ilk = false; yaz(v, sb) }
            sb.append(']')
        }
        else -> metin(d.toString(), sb)
    }

    private fun metin(s: String, sb: StringBuilder) {
        sb.append('"')
        for (c in s) when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            else -> if (c < ' ') sb.append("\\u%04x".format(c.code)) else sb.append(c)
        }
        sb.append('"')
    }

    private class Okuyucu(val s: String) {
        /**
         * Shared cursor: each parse method consumes its value and leaves i just past it.
         */
        var i = 0
        fun bosluk() { while (i < s.length && s[i].isWhitespace()) i++ }
        fun deger(): Any? {
            if (i >= s.length) throw IllegalArgumentException("JSON eksik")
            return when (val c = s[i]) {
                '{' -> nesne()
                '[' -> dizi()
                '"' -> metin()
                't' -> sabit("true", true)
                'f' -> sabit("false", false)
                'n' -> sabit("null", null)
                else -> if (c == '-' || c.isDigit()) sayi()
                        else throw IllegalArgumentException("JSON: beklenmeyen '$c'")
            }
        }
        private fun sabit(ad: String, d: Any?): Any? {
            require(s.startsWith(ad, i)) { "JSON: $ad bekleniyordu" }
            i += ad.length; return d
        }
        private fun sayi(): Double {
            val b = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            return s.substring(b, i).toDouble()
        }
        private fun metin(): String {
            i++ // açan "
            val sb = StringBuilder()
            while (i < s.length) {
                val c = s[i++]
                if (c == '"') return sb.toString()
                if (c == '\\') {
                    when (val e = s[i++]) {
                        'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
                        'b' -> sb.append('\b'); 'f' -> sb.append('\u000C')
                        'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> sb.append(e)
                    }
                } else sb.append(c)
            }
            throw IllegalArgumentException("JSON: metin kapanmadı")
        }
        private fun nesne(): MutableMap<String, Any?> {
            i++ // {
            val m = LinkedHashMap<String, Any?>()
            // An empty object is handled first so that the loop can always expect a key.
            bosluk(); if (s[i] == '}') { i++; return m }
            while (true) {
                bosluk(); val k = metin(); bosluk()
                require(s[i++] == ':') { "JSON: ':' bekleniyordu" }
                // A repeated key overwrites the earlier value, and LinkedHashMap keeps the
                // first-seen key order.
                bosluk(); m[k] = deger(); bosluk()
                val c = s[i++]
                if (c == ',') continue
                require(c == '}') { "JSON: ',' ya da '}' bekleniyordu" }
                return m
            }
        }
        private fun dizi(): MutableList<Any?> {
            i++ // [
            val l = ArrayList<Any?>()
            bosluk(); if (s[i] == ']') { i++; return l }
            while (true) {
                bosluk(); l.add(deger()); bosluk()
                val c = s[i++]
                if (c == ',') continue
                require(c == ']') { "JSON: ',' ya da ']' bekleniyordu" }
                return l
            }
        }
    }
}

/*
 * Typed getters over parsed JSON maps. Numbers arrive as Double, so sayi and uzun truncate: 2.9
 * becomes 2.
 */
// Okuyucunun verdiği haritalardan tipli değer okuma; tip uymazsa varsayılan döner.
fun metin(m: Map<String, Any?>, ad: String, v: String = "") = m[ad] as? String ?: v
fun sayi(m: Map<String, Any?>, ad: String, v: Int = 0) = (m[ad] as? Number)?.toInt() ?: v
fun uzun(m: Map<String, Any?>, ad: String, v: Long = 0) = (m[ad] as? Number)?.toLong() ?: v
@Suppress("UNCHECKED_CAST")
fun nesne(m: Map<String, Any?>, ad: String) = m[ad] as? Map<String, Any?>
@Suppress("UNCHECKED_CAST")
fun sayilar(m: Map<String, Any?>, ad: String): List<Int> =
    (m[ad] as? List<Any?>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()
