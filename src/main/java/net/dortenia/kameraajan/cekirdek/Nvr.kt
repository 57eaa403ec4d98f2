/*
 * Sends authenticated GET requests to a device's HTTP CGI interface and derives a JPEG snapshot
 * and the RTSP port from them. One Kimlik lives as long as this object, so a challenge learned on
 * the first 401 also signs later requests without another round trip. Every response body is read
 * through oku, which caps its size.
 */
package net.dortenia.kameraajan.cekirdek

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * NVR oturumu: HTTP çağrıları + anlık görüntü + RTSP portu keşfi.
 */
class Nvr(val ip: String, val port: Int, val kullanici: String, val sifre: String) {

    private val kimlik = Kimlik(kullanici, sifre)

    class NvrHatasi(mesaj: String, val kod: Int = 0) : IOException(mesaj)

    private fun adres(yol: String) = "http://$ip:$port$yol"

    fun al(yol: String, zamanAsimi: Int = 10000): ByteArray {
        // There are at most two attempts: the first 401 stores the challenge and retries once with
        // credentials, and a 401 on the retry means they were rejected.
        for (deneme in 0..1) {
            val baglanti = URL(adres(yol)).openConnection() as HttpURLConnection
            try {
                baglanti.connectTimeout = 4000
                baglanti.readTimeout = zamanAsimi
                baglanti.useCaches = false
                // Redirects are not followed, so a 3xx response ends in NvrHatasi carrying that
                // code.
                baglanti.instanceFollowRedirects = false
                baglanti.setRequestProperty("User-Agent", Surum.AJAN)
                // No Authorization header is sent before any challenge has been seen.
                kimlik.baslik("GET", yol)?.let { baglanti.setRequestProperty("Authorization", it) }

                val kod = baglanti.responseCode
                if (kod == 401 && deneme == 0) {
                    val basliklar = baglanti.headerFields.entries
                        .filter { it.key?.equals("WWW-Authenticate", true) == true }
                        .flatMap { it.value }
                    oku(baglanti.errorStream)
                    if (!kimlik.meydanOkuma(basliklar)) {
                        throw NvrHatasi("NVR kimlik doğrulama türü anlaşılamadı", 401)
                    }
                    continue
                }
                if (kod == 401) throw NvrHatasi("NVR kullanıcı adı / şifre yanlış", 401)
                if (kod != 200) {
                    oku(baglanti.errorStream)
                    throw NvrHatasi("NVR HTTP $kod", kod)
                }
                return oku(baglanti.inputStream)
            } finally {
                baglanti.disconnect()
            }
        }
        throw NvrHatasi("NVR yanıt vermedi")
    }

    /** Anlık JPEG — yanıt JPEG değilse veya çok küçükse hata fırlatır. */
    fun anlik(kanal: Int): ByteArray {
        val v = al("/cgi-bin/snapshot.cgi?channel=$kanal", 15000)
        // Accepts only bodies of at least 500 bytes that start with the JPEG start-of-image marker
        // FF D8.
        val jpeg = v.size >= 500 && v[0] == 0xFF.toByte() && v[1] == 0xD8.toByte()
        if (!jpeg) {
            // Up to 120 leading bytes are shown as text, to hint at what came back instead.
            val metin = String(v, 0, minOf(v.size, 120)).trim()
            throw NvrHatasi(if (metin.isEmpty()) "görüntü yok" else "görüntü yok: $metin")
        }
        return v
    }

    /** Cihazdan RTSP portunu okur; okuyamazsa 554. */
    fun rtspPortu(): Int {
        // Any failure falls back to 554, including a failed request, a reply without RTSP.Port= or
        // an unparseable number.
        return try {
            val cevap = String(al("/cgi-bin/configManager.cgi?action=getConfig&name=RTSP", 6000))
            Regex("RTSP\\.Port=(\\d+)").find(cevap)!!.groupValues[1].toInt()
        } catch (_: Exception) {
            554
        }
    }

    companion object {
        /**
         * A null stream yields an empty array. The stream is closed afterwards, and reading throws
         * IOException once more than 20 MiB has been read.
         */
        fun oku(g: InputStream?): ByteArray {
            if (g == null) return ByteArray(0)
            return g.use { input ->
                val c = ByteArrayOutputStream()
                val t = ByteArray(16384)
                while (true) {
                    val n = input.read(t)
                    if (n < 0) break
                    c.write(t, 0, n)
                    if (c.size() > 20 * 1024 * 1024) throw IOException("Yanıt çok büyük")
                }
                c.toByteArray()
            }
        }
    }
}
