/*
 * Builds HTTP Authorization header values for one user from a server's WWW-Authenticate challenge.
 * meydanOkuma must run first: it stores the scheme and, for Digest, the parsed parameters, and it
 * resets the request counter. baslik then builds a Basic or Digest header from that stored state,
 * and returns null until a scheme is known.
 */
package net.dortenia.kameraajan.cekirdek

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * NVR'ın 401 yanıtındaki WWW-Authenticate başlığına göre Basic/Digest
 * (MD5) üreten kimlik üretici.
 */
class Kimlik(private val kullanici: String, private val sifre: String) {

    /**
     * Empty means no challenge has been accepted yet, so baslik returns null and hazir is false.
     */
    private var tur: String = ""                 // "Digest" | "Basic" | ""
    private var alanlar: Map<String, String> = emptyMap()
    private var nonceCount = 0
    private val rastgele = SecureRandom()

    val hazir: Boolean get() = tur.isNotEmpty()

    @Synchronized
    fun meydanOkuma(basliklar: List<String>): Boolean {
        // Digest is preferred over Basic when both are offered, whatever their order.
        val digest = basliklar.firstOrNull { it.trim().startsWith("Digest", true) }
        if (digest != null) {
            tur = "Digest"
            // After trimming, the first six characters are the scheme name, so only the parameter
            // list is parsed.
            alanlar = ayristir(digest.trim().substring(6))
            // A new challenge restarts the nc sequence at 1.
            nonceCount = 0
            return true
        }
        if (basliklar.any { it.trim().startsWith("Basic", true) }) {
            tur = "Basic"; return true
        }
        return false
    }

    @Synchronized
    fun baslik(yontem: String, uri: String): String? = when (tur) {
        "Basic" -> "Basic " + base64("$kullanici:$sifre".toByteArray())
        "Digest" -> {
            val realm = alanlar["realm"].orEmpty()
            val nonce = alanlar["nonce"].orEmpty()
            // qop may list several options, such as "auth,auth-int". Only auth is used; without it
            // qop is null and the response form without nc and cnonce is sent.
            val qop = alanlar["qop"].orEmpty().split(',').map { it.trim() }
                .firstOrNull { it.equals("auth", true) }
            val algoritma = alanlar["algorithm"] ?: "MD5"

            var a1 = md5("$kullanici:$realm:$sifre")
            val cnonce = ByteArray(8).also { rastgele.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            // With MD5-sess, HA1 is hashed again with the nonce and this request's cnonce.
            if (algoritma.equals("MD5-sess", true)) a1 = md5("$a1:$nonce:$cnonce")
            val a2 = md5("$yontem:$uri")

            val sb = StringBuilder()
            sb.append("Digest username=\"$kullanici\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\"")
            if (qop != null) {
                // nc is the eight-digit hex count of requests under this nonce, so the first
                // request sends 00000001.
                nonceCount++
                val nc = "%08x".format(nonceCount)
                val response = md5("$a1:$nonce:$nc:$cnonce:$qop:$a2")
                sb.append(", response=\"$response\", qop=$qop, nc=$nc, cnonce=\"$cnonce\"")
            } else {
                sb.append(", response=\"${md5("$a1:$nonce:$a2")}\"")
            }
            alanlar["opaque"]?.let { sb.append(", opaque=\"$it\"") }
            if (alanlar.containsKey("algorithm")) sb.append(", algorithm=$algoritma")
            sb.toString()
        }
        else -> null
    }

    companion object {
        private const val ABC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

        /**
         * Each three-byte group yields four characters. A short final group of n bytes emits n+1
         * characters and pads with '=', so the single byte 0x4D gives "TQ==".
         */
        fun base64(b: ByteArray): String {
            val s = StringBuilder()
            var i = 0
            while (i < b.size) {
                val n = minOf(3, b.size - i)
                var v = 0
                for (j in 0 until 3) v = (v shl 8) or (if (j < n) b[i + j].toInt() and 0xFF else 0)
                for (j in 0 until 4) s.append(if (j <= n) ABC[(v shr (18 - 6 * j)) and 0x3F] else '=')
                i += 3
            }
            return s.toString()
        }

        fun md5(s: String): String =
            MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * Returns name=value pairs with lowercased names. A quoted value runs to the next double
         * quote and may contain commas, while an unquoted one runs to the next comma. A later
         * duplicate overwrites an earlier one, and parsing stops when no '=' remains.
         */
        fun ayristir(s: String): Map<String, String> {
            val m = HashMap<String, String>()
            var i = 0
            while (i < s.length) {
                while (i < s.length && (s[i] == ' ' || s[i] == ',')) i++
                val esit = s.indexOf('=', i)
                if (esit < 0) break
                val ad = s.substring(i, esit).trim().lowercase()
                i = esit + 1
                val deger: String
                if (i < s.length && s[i] == '"') {
                    var bitis = s.indexOf('"', i + 1)
                    if (bitis < 0) bitis = s.length
                    deger = s.substring(i + 1, bitis)
                    i = bitis + 1
                } else {
                    var bitis = s.indexOf(',', i)
                    if (bitis < 0) bitis = s.length
                    deger = s.substring(i, bitis).trim()
                    i = bitis
                }
                m[ad] = deger
            }
            return m
        }
    }
}
