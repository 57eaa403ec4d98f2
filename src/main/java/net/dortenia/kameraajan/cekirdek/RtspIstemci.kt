/*
 * Connects to an RTSP server over one TCP socket and sends OPTIONS, DESCRIBE, SETUP and PLAY in
 * that order, then reads the RTP packets that arrive interleaved on the same connection. It hands
 * the video channel's payloads to Acici, which rebuilds H.264 or H.265 access units in AnnexB form
 * and passes them to the kare callback. calistir drives the whole sequence and blocks inside
 * akisOku. durdur, called from another thread, sets the volatile dur flag and shuts the socket's
 * input so the blocked read returns. The request writer and the response parser share giris,
 * cikis, cseq and oturum without synchronization, so only the thread running calistir uses them;
 * the companion helpers parse SDP, resolve control URIs and decode Base64 without touching that
 * state.
 */
package net.dortenia.kameraajan.cekirdek

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI

/**
 * RTSP istemcisi: RTP-over-TCP (interleaved) uzerinden video akisini alir,
 * H.264/H.265 RTP yuklerini AnnexB erisim birimlerine toplayip [kare]'ye verir.
 * Oturum, OPTIONS'ta GET_PARAMETER destekleniyorsa onunla, yoksa OPTIONS ile
 * canli tutulur. Anahtar karelerde veride parametre kumesi yoksa SDP'den
 * okunanlar basa eklenir.
 * [durdur] soketin okuma yonunu kapatarak bloklanan okumayi keser; TEARDOWN
 * yine gonderilir.
 */
class RtspIstemci(
    private val adres: String,
    kullanici: String,
    sifre: String,
    private val kare: (kodek: String, annexB: ByteArray, anahtar: Boolean, ptsMikro: Long) -> Unit
) {
    /** Akisin kodegi; SDP okunduktan sonra bilinir. */
    var kodek: String = ""
        private set

    /** SDP'den okunan parametre kumeleri. */
    var parametreler: List<ByteArray> = emptyList()
        private set

    /**
     * Volatile because durdur runs on a different thread from the read loop that polls it.
     */
    @Volatile private var dur = false
    /**
     * Held so that durdur can reach the socket; it stays null until calistir starts.
     */
    private var soket: Socket? = null
    private lateinit var giris: BufferedInputStream
    private lateinit var cikis: OutputStream
    /**
     * Incremented before each written request, so the first request carries CSeq 1; responses are
     * never matched against it.
     */
    private var cseq = 0
    /**
     * Empty until SETUP succeeds; istekYaz adds a Session header only when this is non-empty.
     */
    private var oturum = ""
    /**
     * In seconds; replaced by the clamped timeout from the SETUP Session header and used to derive
     * the keepalive interval.
     */
    private var oturumSuresi = 60
    /**
     * Switched to OPTIONS when the OPTIONS Public header lacks GET_PARAMETER, or when a keepalive
     * is answered with 405 or 501.
     */
    private var tutmaYontemi = "GET_PARAMETER"
    private val kimlik = Kimlik(kullanici, sifre)

    /**
     * shutdownInput makes the blocked read return -1; if it throws, the socket is closed instead,
     * which makes the read throw. With dur already set, either path ends calistir without an
     * error.
     */
    fun durdur() {
        dur = true
        try {
            soket?.shutdownInput()
        } catch (_: Exception) {
            try { soket?.close() } catch (_: Exception) {}
        }
    }

    /** Engelleyici cagri; durdur() ile doner, baglanti hatasinda atar. */
    fun calistir() {
        // Port 554 is used when the URI gives none.
        val u = URI(adres)
        val s = Socket()
        soket = s
        try {
            s.connect(
                InetSocketAddress(u.host, if (u.port > 0) u.port else 554),
                5000
            )
            // A stall longer than 10 s raises a SocketTimeoutException, which ends calistir with
            // an error unless dur is set.
            s.soTimeout = 10000
            s.tcpNoDelay = true
            // yanitOku depends on the mark/reset support of BufferedInputStream.
            giris = BufferedInputStream(s.getInputStream(), 65536)
            cikis = s.getOutputStream()
            // temiz is rebuilt from host, port, path and query only, so any user info in adres is
            // left out of request lines.
            val temiz = temizAdres(u)
            var y = istek("OPTIONS", temiz)
            // Only a 200 reply is inspected; any other code keeps GET_PARAMETER.
            if (y.kod == 200) {
                val desteklenen = y.baslik("public").orEmpty()
                if (!desteklenen.contains("GET_PARAMETER", ignoreCase = true)) {
                    tutmaYontemi = "OPTIONS"
                }
            }
            y = istek("DESCRIBE", temiz, listOf("Accept: application/sdp"))
            // A 401 here means istek's single retry did not succeed, and it is reported with an
            // empty message.
            if (y.kod != 200) throw RtspHatasi(if (y.kod == 401) "" else "RTSP DESCRIBE ${y.kod}")
            // Content-Base wins over Content-Location, and the request URI is the last fallback
            // base for resolving the SDP control.
            val taban = y.baslik("content-base") ?: y.baslik("content-location") ?: temiz
            val iz = sdpOku(String(y.govde, Charsets.UTF_8))
                ?: throw RtspHatasi("Akışta video yok")
            kodek = iz.kodek
            parametreler = iz.parametreler
            val kontrol = cozumle(taban, iz.kontrol)
            y = istek(
                "SETUP", kontrol,
                listOf("Transport: RTP/AVP/TCP;unicast;interleaved=0-1")
            )
            // The server may choose channels other than 0-1, so the channel is read back from the
            // reply below.
            if (y.kod != 200) throw RtspHatasi("${y.kod}")
            val sh = y.baslik("session") ?: throw RtspHatasi("")
            // For a header such as 1234;timeout=60, only 1234 is echoed back, and 60 is clamped
            // into 10..300.
            oturum = sh.substringBefore(';').trim()
            Regex("timeout=(\\d+)").find(sh)?.let {
                oturumSuresi = it.groupValues[1].toInt().coerceIn(10, 300)
            }
            // The first number of interleaved=a-b is the RTP channel, or 0 if absent; packets on
            // any other channel are read and dropped in akisOku.
            val videoKanal = Regex("interleaved=(\\d+)")
                .find(y.baslik("transport").orEmpty())?.groupValues?.get(1)?.toInt() ?: 0
            // PLAY targets the aggregate base, and falls back to temiz if the base header was
            // present but empty.
            y = istek("PLAY", taban.ifEmpty { temiz }, listOf("Range: npt=0.000-"))
            if (y.kod != 200) throw RtspHatasi("${y.kod}")

            akisOku(videoKanal, temiz)
        } catch (e: IOException) {
            // After durdur, an IOException is the expected way out; without dur set, it
            // propagates, including RtspHatasi.
            if (!dur) throw e
        } finally {
            try {
                s.close()
            } catch (_: Exception) {
            }
        }
    }

    // --- RTSP istemci tarafi ------------------------------------------

    private fun istekYaz(yontem: String, uri: String, ek: List<String> = emptyList()) {
        val sb = StringBuilder()
        sb.append("$yontem $uri RTSP/1.0\r\nCSeq: ${++cseq}\r\n")
        sb.append("User-Agent: ${Surum.AJAN}\r\n")
        // The Authorization line is added only when kimlik.baslik returns non-null for this method
        // and URI.
        kimlik.baslik(yontem, uri)?.let { sb.append("Authorization: $it\r\n") }
        if (oturum.isNotEmpty()) sb.append("Session: $oturum\r\n")
        ek.forEach { sb.append(it).append("\r\n") }
        sb.append("\r\n")
        cikis.write(sb.toString().toByteArray(Charsets.UTF_8))
        cikis.flush()
    }

    /**
     * If the first reply is 401 and kimlik.meydanOkuma accepts the WWW-Authenticate header, the
     * request is sent again with a new CSeq, and the second reply is returned whatever its code.
     */
    private fun istek(yontem: String, uri: String, ek: List<String> = emptyList()): Yanit {
        repeat(2) {
            istekYaz(yontem, uri, ek)
            val y = yanitOku()
            if (y.kod == 401 && it == 0 &&
                kimlik.meydanOkuma(y.basliklar["www-authenticate"].orEmpty())
            ) {
                return@repeat
            }
            return y
        }
        throw RtspHatasi("RTSP kimlik doğrulama başarısız")
    }

    /**
     * Reads one header line byte by byte: CR is dropped and LF ends the line. A line over 8192
     * bytes or an end of stream throws.
     */
    private fun satir(): String {
        val b = ByteArrayOutputStream()
        while (true) {
            val c = giris.read()
            if (c < 0) throw EOFException("RTSP bağlantısı kapandı")
            if (c == '\n'.code) break
            if (c != '\r'.code) b.write(c)
            if (b.size() > 8192) throw RtspHatasi("")
        }
        return String(b.toByteArray(), Charsets.UTF_8)
    }

    /** Yanittan once gelen interleaved ('$') paketler okunup atlanir. */
    private fun yanitOku(): Yanit {
        // mark(1) before each read lets reset put back the first non-'$' byte for satir.
        // Interleaved packets that arrive before the reply are consumed and discarded.
        while (true) {
            giris.mark(1)
            val c = giris.read()
            if (c < 0) throw EOFException("RTSP bağlantısı kapandı")
            if (c != '$'.code) break
            paketOku()
        }
        giris.reset()
        return yanitGovdesi(satir())
    }

    private fun yanitGovdesi(ilk: String): Yanit {
        if (!ilk.startsWith("RTSP/")) throw RtspHatasi("RTSP yanıtı anlaşılamadı: ${ilk.take(60)}")
        // The status code is the second space-separated token, or 0 if it is not a number.
        val kod = ilk.split(' ').getOrNull(1)?.toIntOrNull() ?: 0
        val b = HashMap<String, MutableList<String>>()
        while (true) {
            val s = satir()
            if (s.isEmpty()) break
            val i = s.indexOf(':')
            // Header names are lowercased and repeated headers are kept in arrival order; lines
            // without a colon, or starting with one, are ignored.
            if (i > 0) {
                b.getOrPut(s.substring(0, i).trim().lowercase()) { ArrayList() }
                    .add(s.substring(i + 1).trim())
            }
        }
        val uzunluk = b["content-length"]?.firstOrNull()?.toIntOrNull() ?: 0
        // A negative Content-Length is rejected rather than read.
        if (uzunluk < 0) throw RtspHatasi("")
        val govde = ByteArrayOutputStream()
        val tampon = ByteArray(8192)
        var kalan = uzunluk
        // Exactly Content-Length bytes are read, so the next read starts at the following message
        // or packet.
        while (kalan > 0) {
            val r = giris.read(tampon, 0, minOf(kalan, tampon.size))
            if (r < 0) throw EOFException("RTSP bağlantısı kapandı")
            govde.write(tampon, 0, r)
            kalan -= r
        }
        return Yanit(kod, b, govde.toByteArray())
    }

    /**
     * Called after the '$' byte has been consumed. It reads a channel byte and a big-endian 16-bit
     * length (0x05 0xDC gives 1500), then fills the shared paket buffer. The results are
     * overwritten by the next call.
     */
    private fun paketOku() {
        paketKanal = giris.read()
        val y = giris.read()
        val d = giris.read()
        if (paketKanal < 0 || y < 0 || d < 0) throw EOFException("RTSP bağlantısı kapandı")
        paketBoy = (y shl 8) or d
        var o = 0
        while (o < paketBoy) {
            val r = giris.read(paket, o, paketBoy - o)
            if (r < 0) throw EOFException("RTSP bağlantısı kapandı")
            o += r
        }
    }

    private var paketKanal = 0
    private var paketBoy = 0
    /**
     * 65536 bytes is enough for the largest 16-bit length, 65535.
     */
    private var paket = ByteArray(65536)

    private fun akisOku(videoKanal: Int, temiz: String) {
        var sonTutma = System.currentTimeMillis()
        // Keepalives are sent every half session timeout, but no more often than every 5 s: 60 s
        // gives 30000 ms and 10 s gives 5000 ms.
        val tutmaAraligi = (oturumSuresi * 1000L / 2).coerceAtLeast(5000)
        // Ilk anahtar kareye kadar gelen kareler atlanir.
        var ilkAnahtar = false
        // Each SDP parameter set is prefixed with a start code, in the NAL-type order chosen by
        // sdpOku.
        val paramAnnexB = ByteArrayOutputStream().let { baslik ->
            parametreler.forEach { baslik.write(Acici.BASLANGIC); baslik.write(it) }
            baslik.toByteArray()
        }
        val ac = Acici(kodek) { annexB, anahtar, pts ->
            if (anahtar) ilkAnahtar = true
            if (ilkAnahtar) {
                // Parameter sets are prepended only to key units whose own data has no SPS.
                val dizi = if (anahtar && paramAnnexB.isNotEmpty() &&
                    !parametreVar(annexB, kodek == "H265")
                ) paramAnnexB + annexB else annexB
                kare(kodek, dizi, anahtar, pts)
            }
        }
        while (!dur) {
            val c = giris.read()
            // A -1 after durdur's shutdownInput ends the loop normally.
            if (c < 0) if (dur) break else throw EOFException("RTSP bağlantısı kapandı")
            when (c) {
                '$'.code -> {
                    paketOku()
                    if (paketKanal == videoKanal) ac.rtp(paket, paketBoy)
                }
                // Akis sirasinda gelen RTSP yanitlari (tutma isteklerine).
                'R'.code -> yanitGovdesi("R" + satir()).also {
                    if (it.kod == 405 || it.kod == 501) tutmaYontemi = "OPTIONS"
                }
                else -> continue
            }
            // The keepalive check runs only after a packet or a response; bytes hitting the else
            // branch skip it.
            val simdi = System.currentTimeMillis()
            if (simdi - sonTutma > tutmaAraligi) {
                sonTutma = simdi
                istekYaz(tutmaYontemi, temiz)
            }
        }
        // Oturumu kapat; basarisizlik yutulur.
        try {
            // After shutdownInput, the output side is still open, so TEARDOWN can be written; no
            // reply is awaited.
            istekYaz("TEARDOWN", temiz)
        } catch (_: Exception) {
        }
    }

    /** Veride SPS NAL birimi olup olmadigini denetler. */
    private fun parametreVar(annexB: ByteArray, h265: Boolean): Boolean {
        var i = 0
        // i + 4 < size guarantees that the NAL header byte at i + 3 exists; the 3-byte pattern
        // also matches the tail of a 4-byte start code.
        while (i + 4 < annexB.size) {
            if (annexB[i].toInt() == 0 && annexB[i + 1].toInt() == 0 &&
                annexB[i + 2].toInt() == 1
            ) {
                val b = annexB[i + 3].toInt() and 0xFF
                // SPS is NAL type 33 in H.265 and type 7 in H.264.
                if (if (h265) (b shr 1) and 0x3F == 33 else b and 0x1F == 7) return true
                i += 3
            } else i++
        }
        return false
    }

    private class Yanit(
        val kod: Int,
        val basliklar: Map<String, List<String>>,
        val govde: ByteArray
    ) {
        /**
         * The name is lowercased to match the stored keys, and only the first value is returned.
         */
        fun baslik(ad: String): String? = basliklar[ad.lowercase()]?.firstOrNull()
    }

    /**
     * Being an IOException, it is also swallowed by calistir's catch once dur is set.
     */
    class RtspHatasi(mesaj: String) : IOException(mesaj)

    class Iz(val kodek: String, val kontrol: String, val parametreler: List<ByteArray>)

    /**
     * RTP yuklerini AnnexB erisim birimlerine toplar ve her birimi [cikti]'ya
     * verir. Bir sira boslugunda FU durumu atilir ve o birim bozuk sayilip
     * iletilmez.
     */
    class Acici(
        private val kodek: String,
        private val cikti: (annexB: ByteArray, anahtar: Boolean, ptsMikro: Long) -> Unit
    ) {
        private val h265 = kodek == "H265"
        /**
         * Holds the fragmented NAL being rebuilt; it is null when no start fragment is pending or
         * after a sequence gap.
         */
        private var fu: ByteArrayOutputStream? = null
        /**
         * Set when the current unit holds an H.264 type 5 or H.265 type 16..21 NAL, and cleared by
         * bitir.
         */
        private var anahtar = false
        /**
         * Set on a sequence gap, so that bitir drops the current unit.
         */
        private var kirik = false
        private val au = ByteArrayOutputStream(262144)
        private var auTs = -1L
        /**
         * Starts at -1 so that the first packet never counts as a gap.
         */
        private var sonSira = -1

        fun rtp(p: ByteArray, n: Int) {
            // Packets shorter than the 12-byte fixed header, or not RTP version 2, are ignored.
            if (n < 12 || (p[0].toInt() and 0xFF) ushr 6 != 2) return
            val cc = p[0].toInt() and 0x0F
            val uzanti = p[0].toInt() and 0x10 != 0
            val dolgu = p[0].toInt() and 0x20 != 0
            val isaret = p[1].toInt() and 0x80 != 0
            val sira = ((p[2].toInt() and 0xFF) shl 8) or (p[3].toInt() and 0xFF)
            val ts = ((p[4].toLong() and 0xFF) shl 24) or ((p[5].toLong() and 0xFF) shl 16) or
                ((p[6].toLong() and 0xFF) shl 8) or (p[7].toLong() and 0xFF)
            // The offset skips 4 bytes per CSRC and then the extension: with cc = 1 and extension
            // length 2, o goes from 16 to 16 + 4 + 8 = 28.
            var o = 12 + 4 * cc
            if (uzanti) {
                if (o + 4 > n) return
                val uzunB32 = ((p[o + 2].toInt() and 0xFF) shl 8) or (p[o + 3].toInt() and 0xFF)
                o += 4 + 4 * uzunB32
            }
            // The last byte gives the count of padding bytes to cut off.
            val son = if (dolgu) n - (p[n - 1].toInt() and 0xFF) else n
            if (o >= son) return
            // Wraparound is not a gap, since (65535 + 1) and 0xFFFF equals 0.
            if (sonSira >= 0 && sira != (sonSira + 1) and 0xFFFF) {
                fu = null
                kirik = true
            }
            sonSira = sira
            // A new timestamp closes the previous unit even if its marker packet was lost.
            if (auTs != ts && au.size() > 0) bitir()
            auTs = ts
            if (h265) h265Yuk(p, o, son) else h264Yuk(p, o, son)
            if (isaret) bitir()
        }

        /**
         * Types 1..23 are single NALs, 24 holds length-prefixed NALs, and 28 carries fragments;
         * all other types are dropped.
         */
        private fun h264Yuk(p: ByteArray, o: Int, son: Int) {
            val tur = p[o].toInt() and 0x1F
            when {
                tur in 1..23 -> nal(p, o, son - o)
                tur == 24 -> { // STAP-A
                    var i = o + 1
                    while (i + 2 <= son) {
                        val boy = ((p[i].toInt() and 0xFF) shl 8) or (p[i + 1].toInt() and 0xFF)
                        i += 2
                        // A length that runs past the payload end stops the aggregate and keeps
                        // the NALs already read.
                        if (i + boy > son) break
                        nal(p, i, boy)
                        i += boy
                    }
                }
                tur == 28 -> { // FU-A
                    if (o + 2 > son) return
                    val bas = p[o + 1].toInt() and 0x80 != 0
                    val bit = p[o + 1].toInt() and 0x40 != 0
                    if (bas) {
                        fu = ByteArrayOutputStream().apply {
                            // The header takes the top three bits from the indicator and the type
                            // from the FU header: 0x7C and 0x85 give 0x65, an IDR slice.
                            write((p[o].toInt() and 0xE0) or (p[o + 1].toInt() and 0x1F))
                        }
                    }
                    // Continuation fragments with no pending start, for example after a gap, are
                    // discarded until the next start fragment.
                    fu?.let {
                        it.write(p, o + 2, son - o - 2)
                        if (bit) {
                            val b = it.toByteArray()
                            nal(b, 0, b.size)
                            fu = null
                        }
                    }
                }
            }
        }

        private fun h265Yuk(p: ByteArray, o: Int, son: Int) {
            if (o + 2 > son) return
            // Masking with 0x7F and shifting right by 1 extracts the 6-bit type from the 2-byte
            // payload header.
            when ((p[o].toInt() and 0x7F) ushr 1) {
                48 -> { // AP
                    var i = o + 2
                    while (i + 2 <= son) {
                        val boy = ((p[i].toInt() and 0xFF) shl 8) or (p[i + 1].toInt() and 0xFF)
                        i += 2
                        if (i + boy > son) break
                        nal(p, i, boy)
                        i += boy
                    }
                }
                49 -> { // FU
                    if (o + 3 > son) return
                    val fh = p[o + 2].toInt()
                    val bas = fh and 0x80 != 0
                    val bit = fh and 0x40 != 0
                    if (bas) {
                        fu = ByteArrayOutputStream().apply {
                            // The F bit and the top layer bit are kept from byte 0 and the FU type
                            // is inserted: 0x62 0x01 with FU header 0x93 gives 0x26 0x01, which is
                            // type 19.
                            write((fh and 0x3F shl 1) or (p[o].toInt() and 0x81))
                            write(p[o + 1].toInt())
                        }
                    }
                    fu?.let {
                        it.write(p, o + 3, son - o - 3)
                        if (bit) {
                            val b = it.toByteArray()
                            nal(b, 0, b.size)
                            fu = null
                        }
                    }
                }
                50 -> return // PACI yok sayılır
                else -> nal(p, o, son - o)
            }
        }

        private fun nal(p: ByteArray, o: Int, n: Int) {
            if (n <= 0) return
            // For H.265, 0x26 yields type 19, which falls inside the key range 16..21.
            val tur = if (h265) (p[o].toInt() and 0xFF) ushr 1 and 0x3F else p[o].toInt() and 0x1F
            if (if (h265) tur in 16..21 else tur == 5) anahtar = true
            au.write(BASLANGIC)
            au.write(p, o, n)
        }

        /**
         * Units that are empty or broken are dropped, but the flags are reset either way. The 90
         * kHz timestamp becomes microseconds, so 90000 gives 1000000.
         */
        private fun bitir() {
            if (au.size() > 0 && !kirik) {
                val b = au.toByteArray()
                cikti(b, anahtar, auTs * 1000000L / 90000L)
            }
            au.reset()
            anahtar = false
            kirik = false
        }

        companion object {
            /**
             * This 4-byte start code precedes every NAL and every parameter set.
             */
            val BASLANGIC = byteArrayOf(0, 0, 0, 1)
        }
    }

    companion object {
        fun temizAdres(u: URI): String =
            "rtsp://${u.host}${if (u.port > 0) ":${u.port}" else ""}${u.rawPath.orEmpty()}" +
                if (u.rawQuery != null) "?${u.rawQuery}" else ""

        /** Göreceli kontrol belirtecini taban URI'ye göre çözer. */
        fun cozumle(taban: String, kontrol: String): String = when {
            kontrol.isEmpty() || kontrol == "*" -> taban
            kontrol.startsWith("rtsp://", true) -> kontrol
            else -> {
                val kok = taban.substringBefore('?')
                val sonuc = if (kok.endsWith("/")) kok else "$kok/"
                sonuc + kontrol
            }
        }

        /** İlk video medyasından kodek, kontrol uri'si ve parametre kümelerini okur. */
        fun sdpOku(sdp: String): Iz? {
            // Lines are read in order. Controls outside a video section go to oturumKontrol, and
            // the first video section with a codec stops the scan at the next m= line.
            var video = false
            var kodek = ""
            var kontrol = ""
            var oturumKontrol = ""
            val param = ArrayList<ByteArray>()
            var yukTuru = ""
            for (h in sdp.lines().map { it.trim() }) {
                when {
                    h.startsWith("m=") -> {
                        if (video && kodek.isNotEmpty()) break // ilk video bitti
                        video = h.startsWith("m=video")
                        // The payload type is the fourth token of the m= line.
                        yukTuru = h.split(' ').getOrNull(3).orEmpty()
                    }
                    !video -> if (h.startsWith("a=control:")) oturumKontrol = h.substring(10)
                    h.startsWith("a=rtpmap:") -> {
                        // Yalnız medya satırındaki yük türüne ait rtpmap okunur.
                        val parca = h.substring(9).split(' ', limit = 2)
                        // rtpmap lines for other payload types are skipped, but fmtp lines are
                        // taken regardless of payload type.
                        if (parca[0] != yukTuru && yukTuru.isNotEmpty()) continue
                        val ad = parca.getOrNull(1)?.substringBefore('/')
                            ?.uppercase().orEmpty()
                        kodek = when (ad) {
                            "H264" -> "H264"
                            "H265", "HEVC" -> "H265"
                            else -> ad
                        }
                    }
                    h.startsWith("a=control:") -> kontrol = h.substring(10)
                    h.startsWith("a=fmtp:") -> h.substringAfter(' ', "").split(';')
                        .forEach { parca ->
                            val ad = parca.substringBefore('=').trim().lowercase()
                            val deger = parca.substringAfter('=', "").trim()
                            when (ad) {
                                "sprop-parameter-sets" -> deger.split(',')
                                    .forEach { b64(it)?.let(param::add) }
                                "sprop-sps", "sprop-pps", "sprop-vps" ->
                                    b64(deger)?.let(param::add)
                            }
                        }
                }
            }
            if (kodek != "H264" && kodek != "H265") return null
            // Empty sets are dropped, and the sort puts H.264 SPS 7 before PPS 8, and H.265 VPS
            // 32, SPS 33 and PPS 34 in that order.
            val sirali = param.filter { it.isNotEmpty() }.sortedBy {
                if (kodek == "H265") (it[0].toInt() and 0x7F) ushr 1 and 0x3F
                else it[0].toInt() and 0x1F
            }
            return Iz(kodek, kontrol.ifEmpty { oturumKontrol }, sirali)
        }

        /** Dolgusuz girdiyi de kabul eden Base64 çözümü; geçersiz karakterde null döner. */
        fun b64(s: String): ByteArray? {
            val t = s.trim().trimEnd('=')
            if (t.isEmpty()) return null
            val abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            val c = ByteArrayOutputStream()
            var tampon = 0
            var bit = 0
            // Each character adds 6 bits, and a byte is written whenever 8 or more are pending.
            // For "Zg", 25 and 32 give 1632 over 12 bits, so 102 is written and the 4 leftover
            // bits are dropped.
            for (ch in t) {
                val v = abc.indexOf(ch)
                if (v < 0) return null
                tampon = tampon shl 6 or v
                bit += 6
                if (bit >= 8) {
                    bit -= 8
                    c.write(tampon shr bit and 0xFF)
                }
            }
            return c.toByteArray()
        }
    }
}
