/*
 * Checks Kimlik against known HTTP Digest and Basic answers: how it picks a scheme from the
 * challenges, how it builds the header's fields and counter, and how it parses header parameters.
 */
package net.dortenia.kameraajan.cekirdek

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class KimlikTest {
    /**
     * Reads one parameter out of a Digest header that Kimlik built.
     */
    private fun alan(b: String, ad: String) = Kimlik.ayristir(b.removePrefix("Digest "))[ad]!!

    @Test
    fun digestQopIle() {
        val k = Kimlik("Mufasa", "Circle Of Life")
        // Before any challenge, no header is produced.
        assertNull(k.baslik("GET", "/"))
        // Offered both Basic and Digest, Kimlik is expected to answer with Digest and with qop
        // auth.
        k.meydanOkuma(listOf("Basic realm=\"x\"",
            "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"dcd98b\", opaque=\"5ccc\""))
        val b = k.baslik("GET", "/dir/index.html")!!
        val c = alan(b, "cnonce")
        val ha1 = Kimlik.md5("Mufasa:testrealm@host.com:Circle Of Life")
        val ha2 = Kimlik.md5("GET:/dir/index.html")
        assertEquals(Kimlik.md5("$ha1:dcd98b:00000001:$c:auth:$ha2"), alan(b, "response"))
        assertEquals("5ccc", alan(b, "opaque"))
        // Each header increments the nonce count, so the second one carries 00000002.
        assertEquals("00000002", alan(k.baslik("GET", "/")!!, "nc"))
        assertFalse(b.contains("algorithm"))
    }

    @Test
    fun digestQopsuzVeMd5Sess() {
        val k = Kimlik("u", "p")
        k.meydanOkuma(listOf("Digest realm=\"r\", nonce=\"n\""))
        val b = k.baslik("DESCRIBE", "rtsp://h/x")!!
        assertEquals(Kimlik.md5(Kimlik.md5("u:r:p") + ":n:" + Kimlik.md5("DESCRIBE:rtsp://h/x")), alan(b, "response"))
        // Without qop, the response skips cnonce and count, and no nc field is sent.
        assertFalse(b.contains("nc="))
        k.meydanOkuma(listOf("Digest realm=\"r\", nonce=\"n\", qop=auth, algorithm=MD5-sess"))
        val s = k.baslik("GET", "/")!!
        val c = alan(s, "cnonce")
        val ha1 = Kimlik.md5(Kimlik.md5("u:r:p") + ":n:$c")
        assertEquals(Kimlik.md5("$ha1:n:00000001:$c:auth:" + Kimlik.md5("GET:/")), alan(s, "response"))
        assertEquals("MD5-sess", alan(s, "algorithm"))
    }

    @Test
    fun basicVeBase64() {
        val k = Kimlik("Aladdin", "open sesame")
        // A challenge with neither Basic nor Digest is refused with false.
        assertFalse(k.meydanOkuma(listOf("Bearer x")))
        k.meydanOkuma(listOf("Basic realm=\"r\""))
        assertEquals("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==", k.baslik("GET", "/"))
        assertEquals("TQ==", Kimlik.base64(byteArrayOf(0x4D)))
        assertEquals("TWE=", Kimlik.base64("Ma".toByteArray()))
        assertEquals("TWFu", Kimlik.base64("Man".toByteArray()))
    }

    @Test
    fun ayristir() {
        assertEquals(mapOf("realm" to "a, b", "qop" to "auth", "nonce" to "2", "x" to ""),
            Kimlik.ayristir(" Realm=\"a, b\", qop=auth,nonce=1, nonce=\"2\", x=, garbage"))
    }
}
