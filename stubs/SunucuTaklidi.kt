/*
 * Stand-in for the central server, which commands the boxes and is not rebuilt here. A small
 * HTTP server on this machine that follows the protocol in README: pairing with the code given
 * at its start hands out a fresh token and identity kept in memory (a restarted stand-in knows no
 * old token), settings come from a JSON file read anew on each request, status reports are
 * printed, pictures are saved as kanal-K.jpg and printed, and an APK given at its start is served
 * and announced in the settings.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import net.dortenia.kameraajan.cekirdek.Json

class SunucuTaklidi(
    private val kod: String,
    private val ayarDosyasi: File,
    private val klasor: File,
    port: Int = 8080,
    private val apk: File? = null,
    private val apkKodu: Int = 0,
    private val apkAdi: String = "",
) {
    class Foto(val kanal: Int, val ms: Int, val veri: ByteArray)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val jetonlar = ConcurrentHashMap<String, String>()
    private val apkSha = apk?.let { f ->
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
    }
    val fotolar = CopyOnWriteArrayList<Foto>()
    @Volatile var sonDurum: Map<String, Any?> = emptyMap()
        private set
    val adres get() = "http://127.0.0.1:${http.address.port}"

    fun baslat(): SunucuTaklidi {
        klasor.mkdirs()
        http.createContext("/api/") { d -> try { isle(d) } catch (e: Exception) { yanit(d, 500, e.toString()) } }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        println("sunucu: $adres")
        return this
    }

    fun durdur() = http.stop(0)

    private fun isle(d: HttpExchange) {
        val yol = d.requestURI.path
        val govde = d.requestBody.readBytes()
        if (yol == "/api/eslestir") {
            val istek = Json.oku(String(govde)) as Map<*, *>
            if (istek["kod"] != kod) return yanit(d, 403, "Eşleştirme kodu geçersiz")
            val jeton = UUID.randomUUID().toString()
            val kimlik = "kutu-${jetonlar.size + 1}"
            jetonlar[jeton] = kimlik
            println("sunucu: eşleşti ${istek["ad"]} → $kimlik")
            return yanit(d, 200, Json.yaz(mapOf("jeton" to jeton, "kimlik" to kimlik)))
        }
        if (yol == "/api/apk" && apk != null) return yanit(d, 200, apk.readBytes())
        val jeton = d.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val kimlik = jetonlar[jeton] ?: return yanit(d, 401, "Jeton geçersiz")
        val sorgu = d.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        when (yol) {
            "/api/ayar" -> {
                @Suppress("UNCHECKED_CAST")
                val ayar = (Json.oku(ayarDosyasi.readText()) as Map<String, Any?>).toMutableMap()
                if (apkSha != null) ayar["apk"] = mapOf("surum_kodu" to apkKodu, "surum" to apkAdi, "sha256" to apkSha)
                yanit(d, 200, Json.yaz(ayar))
            }
            "/api/durum" -> {
                @Suppress("UNCHECKED_CAST")
                sonDurum = Json.oku(String(govde)) as Map<String, Any?>
                println("sunucu: durum $kimlik ${String(govde)}")
                yanit(d, 200, "{}")
            }
            "/api/foto" -> {
                val kanal = sorgu["kanal"]!!.toInt()
                val ms = sorgu["ms"]!!.toInt()
                File(klasor, "kanal-$kanal.jpg").writeBytes(govde)
                fotolar += Foto(kanal, ms, govde)
                println("sunucu: foto kanal=$kanal ms=$ms ${govde.size} bayt")
                yanit(d, 200, "{}")
            }
            else -> yanit(d, 404, "Yok")
        }
    }

    private fun yanit(d: HttpExchange, kod: Int, govde: String) = yanit(d, kod, govde.toByteArray())

    private fun yanit(d: HttpExchange, kod: Int, govde: ByteArray) {
        d.sendResponseHeaders(kod, govde.size.toLong())
        d.responseBody.use { it.write(govde) }
    }

    companion object {
        /** Runs the stand-in by itself: kod, settings file, picture folder, port. */
        @JvmStatic
        fun main(a: Array<String>) {
            SunucuTaklidi(a.getOrElse(0) { "123456" }, File(a.getOrElse(1) { "stubs/ayar.json" }),
                File(a.getOrElse(2) { "target/fotolar" }), a.getOrElse(3) { "8080" }.toInt()).baslat()
        }
    }
}
