/*
 * Checks that Json reads values as typed Kotlin objects, that writing and reading back keep them,
 * and that malformed text is refused.
 */
package net.dortenia.kameraajan.cekirdek

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonTest {
    @Test
    fun okurVeTipliDegerVerir() {
        val m = Json.oku(""" { "a": [1, 2.5, -3e2], "b": {"c": null, "d": true}, "e": "x\"\\\n\u0041" } """)
            as Map<String, Any?>
        // Every number is read as a Double, even 1. sayilar turns them into Ints, for example -3e2
        // into -300.
        assertEquals(listOf(1.0, 2.5, -300.0), m["a"])
        assertEquals(mapOf("c" to null, "d" to true), m["b"])
        assertEquals("x\"\\\nA", metin(m, "e"))
        assertEquals(listOf(1, 2, -300), sayilar(m, "a"))
        assertEquals(7, sayi(m, "yok", 7))
        assertEquals(emptyMap<String, Any?>(), Json.oku("{}"))
        assertEquals(emptyList<Any?>(), Json.oku("[ ]"))
    }

    @Test
    fun yazar() {
        assertEquals("""{"1":3,"b":[2.5,null,true],"c":"a\"\n\u0001"}""",
            Json.yaz(mapOf(1 to 3.0, "b" to listOf(2.5, Double.NaN, true), "c" to "a\"\n\u0001")))
        assertEquals(mapOf("x" to listOf(1.0, "y")), Json.oku(Json.yaz(mapOf("x" to listOf(1, "y")))))
    }

    @Test
    fun bozukMetniReddeder() {
        // Each of these, whether it has extra content after a value, a missing separator or a
        // truncated literal, must throw IllegalArgumentException.
        for (s in listOf("1 2", "\"abc", "{\"a\" 1}", "[1 2]", "@", "", "tru"))
            assertThrows(s, IllegalArgumentException::class.java) { Json.oku(s) }
    }
}
