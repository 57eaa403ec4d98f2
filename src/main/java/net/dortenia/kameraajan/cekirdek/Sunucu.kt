/*
 * Client of the central server: pairing, settings, status reports, pictures and the APK address.
 * Bodies are JSON written and read with Json; every call but pairing carries the token as a Bearer
 * header. 401 and 403 raise EslesmeHatasi, any other status but 200 an IOException naming it.
 */
package net.dortenia.kameraajan.cekirdek

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Merkez sunucunun istemcisi. */
class Sunucu(adres: String, private val jeton: String = "") {

    /** Sunucu eşleşmeyi (jetonu) reddetti. */
    class EslesmeHatasi(mesaj: String) : IOException(mesaj)

    private val taban = adres.trim().trimEnd('/')

    /** Kodla eşleşir; dönen jeton ve kimlik. */
    fun eslestir(kod: String, ad: String): Pair<String, String> {
        val m = nesneOku(istek("POST", "/api/eslestir", Json.yaz(mapOf("kod" to kod, "ad" to ad)).toByteArray(), "application/json", false))
        val j = metin(m, "jeton")
        if (j.isEmpty()) throw IOException("Sunucu jeton vermedi")
        return j to metin(m, "kimlik")
    }

    fun ayar(ad: String): Map<String, Any?> =
        nesneOku(istek("GET", "/api/ayar?ad=" + URLEncoder.encode(ad, "UTF-8")))

    fun durum(d: Map<String, Any?>) {
        istek("POST", "/api/durum", Json.yaz(d).toByteArray(), "application/json")
    }

    fun foto(kanal: Int, jpeg: ByteArray, ms: Int) {
        istek("POST", "/api/foto?kanal=$kanal&ms=$ms", jpeg, "image/jpeg")
    }

    fun apkAdresi(): String = "$taban/api/apk"

    @Suppress("UNCHECKED_CAST")
    private fun nesneOku(b: ByteArray): Map<String, Any?> =
        Json.oku(String(b, Charsets.UTF_8)) as? Map<String, Any?> ?: throw IOException("Sunucu yanıtı anlaşılamadı")

    private fun istek(yontem: String, yol: String, govde: ByteArray? = null, tur: String = "", yetki: Boolean = true): ByteArray {
        val b = URL(taban + yol).openConnection() as HttpURLConnection
        try {
            b.connectTimeout = 10000
            b.readTimeout = 30000
            b.useCaches = false
            b.requestMethod = yontem
            b.setRequestProperty("User-Agent", Surum.AJAN)
            if (yetki) b.setRequestProperty("Authorization", "Bearer $jeton")
            if (govde != null) {
                b.doOutput = true
                b.setRequestProperty("Content-Type", tur)
                b.setFixedLengthStreamingMode(govde.size)
                b.outputStream.use { it.write(govde) }
            }
            val kod = b.responseCode
            if (kod != 200) {
                // The server's own words, if any, follow the status.
                val neden = String(Nvr.oku(b.errorStream), Charsets.UTF_8).trim().take(120)
                val ek = if (neden.isEmpty()) "" else ": $neden"
                if (kod == 401 || kod == 403) throw EslesmeHatasi("Sunucu eşleşmeyi reddetti ($kod)$ek")
                throw IOException("Sunucu yanıtı: $kod$ek")
            }
            return Nvr.oku(b.inputStream)
        } finally {
            b.disconnect()
        }
    }
}
