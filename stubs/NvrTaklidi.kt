/*
 * Stand-in for the camera recorder (NVR), a device. HTTP CGI on this machine: snapshot.cgi behind
 * a Digest (MD5, qop=auth) check of the user and password given at its start, returning the JPEG
 * given at its start, and configManager.cgi telling its RTSP port. RTSP over TCP on that port:
 * OPTIONS, DESCRIBE behind the same Digest check, SETUP, PLAY, GET_PARAMETER and TEARDOWN, and
 * once playing, its picture encoded by JCodec as H.264 key frames, sent as RTP on the interleaved
 * channel a few frames a second until the client goes.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture

class NvrTaklidi(
    private val kullanici: String,
    private val sifre: String,
    private val resim: ByteArray,
    httpPort: Int = 8081,
    rtspPort: Int = 8554,
    rtsp: Boolean = true,
) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
    private val rtspSoket = ServerSocket()
    private val nonce = UUID.randomUUID().toString().replace("-", "")
    private val meydan = "Digest realm=\"$ALAN\", qop=\"auth\", nonce=\"$nonce\", algorithm=MD5"
    private val kareler by lazy { kodla() }

    init {
        rtspSoket.bind(InetSocketAddress("127.0.0.1", rtspPort))
        if (!rtsp) rtspSoket.close()
    }

    val httpPort get() = http.address.port
    val rtspPort = rtspSoket.localPort

    fun baslat(): NvrTaklidi {
        http.createContext("/cgi-bin/") { d ->
            val yol = d.requestURI.path
            val (kod, govde) = when {
                yol.endsWith("/configManager.cgi") -> 200 to "table.RTSP.Port=$rtspPort\r\n".toByteArray()
                !yol.endsWith("/snapshot.cgi") -> 404 to ByteArray(0)
                dogru(d.requestHeaders.getFirst("Authorization"), d.requestMethod) -> 200 to resim
                else -> {
                    d.responseHeaders.add("WWW-Authenticate", meydan)
                    401 to ByteArray(0)
                }
            }
            d.sendResponseHeaders(kod, if (govde.isEmpty()) -1 else govde.size.toLong())
            d.responseBody.use { it.write(govde) }
        }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        if (!rtspSoket.isClosed) Thread({
            while (!rtspSoket.isClosed) {
                val s = try { rtspSoket.accept() } catch (_: Exception) { break }
                Thread({ s.use { oturum(it) } }, "nvr-rtsp").apply { isDaemon = true; start() }
            }
        }, "nvr-rtsp-kabul").apply { isDaemon = true; start() }
        println("nvr: http 127.0.0.1:$httpPort, rtsp ${if (rtspSoket.isClosed) "yok" else "127.0.0.1:$rtspPort"}")
        return this
    }

    fun durdur() {
        http.stop(0)
        rtspSoket.close()
    }

    /** Checks a Digest Authorization against this NVR's user, password and nonce. */
    private fun dogru(yetki: String?, yontem: String): Boolean {
        if (yetki == null || !yetki.startsWith("Digest ")) return false
        val a = Regex("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").findAll(yetki)
            .associate { it.groupValues[1] to it.groupValues[2].ifEmpty { it.groupValues[3] } }
        val ha1 = md5("$kullanici:$ALAN:$sifre")
        val ha2 = md5("$yontem:${a["uri"]}")
        val beklenen = if (a["qop"] != null) md5("$ha1:$nonce:${a["nc"]}:${a["cnonce"]}:${a["qop"]}:$ha2")
        else md5("$ha1:$nonce:$ha2")
        return a["username"] == kullanici && a["nonce"] == nonce && a["response"] == beklenen
    }

    // ---- RTSP ----

    private fun oturum(s: Socket) {
        val g = BufferedInputStream(s.getInputStream())
        val c = s.getOutputStream()
        var yayin: Thread? = null
        try {
            while (true) {
                val ilk = satir(g) ?: break
                if (ilk.isEmpty()) continue
                val b = HashMap<String, String>()
                while (true) {
                    val h = satir(g) ?: return
                    if (h.isEmpty()) break
                    b[h.substringBefore(':').trim().lowercase()] = h.substringAfter(':').trim()
                }
                g.skipNBytes(b["content-length"]?.toLong() ?: 0)
                val yontem = ilk.substringBefore(' ')
                val ek = StringBuilder()
                var govde = ""
                var kod = 200
                when (yontem) {
                    "OPTIONS" -> ek.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN\r\n")
                    "DESCRIBE" -> if (!dogru(b["authorization"], yontem)) {
                        kod = 401; ek.append("WWW-Authenticate: $meydan\r\n")
                    } else {
                        govde = sdp()
                        ek.append("Content-Type: application/sdp\r\n")
                    }
                    "SETUP" -> ek.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: $OTURUM;timeout=60\r\n")
                    "PLAY" -> ek.append("Session: $OTURUM\r\n")
                    "GET_PARAMETER" -> {}
                    "TEARDOWN" -> { yaz(c, "RTSP/1.0 200 OK\r\nCSeq: ${b["cseq"]}\r\n\r\n".toByteArray()); return }
                    else -> kod = 501
                }
                val metin = if (kod == 200) "OK" else if (kod == 401) "Unauthorized" else "Not Implemented"
                val govdeB = govde.toByteArray()
                yaz(c, ("RTSP/1.0 $kod $metin\r\nCSeq: ${b["cseq"]}\r\n$ek" +
                    "Content-Length: ${govdeB.size}\r\n\r\n").toByteArray() + govdeB)
                if (yontem == "PLAY" && yayin == null) {
                    yayin = Thread({ yayinla(c) }, "nvr-yayin").apply { isDaemon = true; start() }
                }
            }
        } catch (_: Exception) {
        } finally {
            yayin?.interrupt()
        }
    }

    private fun satir(g: BufferedInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val c = g.read()
            if (c < 0) return null
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }

    private fun yaz(c: OutputStream, b: ByteArray) = synchronized(c) { c.write(b); c.flush() }

    private fun sdp(): String {
        val (sps, pps) = kareler.filter { it[0].toInt() and 0x1F in 7..8 }.map { Base64.getEncoder().encodeToString(it) }
        return "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=NVR\r\nt=0 0\r\na=control:*\r\n" +
            "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n" +
            "a=fmtp:96 packetization-mode=1;profile-level-id=42001f;sprop-parameter-sets=$sps,$pps\r\n" +
            "a=control:trackID=0\r\n"
    }

    /** Sends the key frame over and over, each NAL unit as one RTP packet or as FU-A fragments. */
    private fun yayinla(c: OutputStream) {
        var sira = 0
        var zaman = 0L
        try {
            while (!Thread.currentThread().isInterrupted) {
                kareler.forEachIndexed { i, nal ->
                    val son = i == kareler.size - 1
                    if (nal.size <= PARCA) paket(c, sira++, zaman, son, nal)
                    else {
                        var o = 1
                        while (o < nal.size) {
                            val n = minOf(PARCA, nal.size - o)
                            val bas = if (o == 1) 0x80 else 0
                            val bit = if (o + n == nal.size) 0x40 else 0
                            val fu = byteArrayOf(((nal[0].toInt() and 0xE0) or 28).toByte(),
                                (bas or bit or (nal[0].toInt() and 0x1F)).toByte())
                            paket(c, sira++, zaman, son && bit != 0, fu + nal.copyOfRange(o, o + n))
                            o += n
                        }
                    }
                }
                zaman += 90000 / KARE_SN
                Thread.sleep(1000L / KARE_SN)
            }
        } catch (_: Exception) {}
    }

    private fun paket(c: OutputStream, sira: Int, zaman: Long, isaret: Boolean, yuk: ByteArray) {
        val p = ByteBuffer.allocate(16 + yuk.size)
        p.put('$'.code.toByte()).put(0).putShort((12 + yuk.size).toShort())
        p.put(0x80.toByte()).put((96 or if (isaret) 0x80 else 0).toByte()).putShort(sira.toShort())
        p.putInt(zaman.toInt()).putInt(0x4B414D45).put(yuk)
        yaz(c, p.array())
    }

    /** Encodes the picture once as an H.264 key frame and splits it into NAL units. */
    private fun kodla(): List<ByteArray> {
        val img = ImageIO.read(ByteArrayInputStream(resim))
        val g = img.width and 1.inv(); val y = img.height and 1.inv()
        val pic = Picture.create(g, y, ColorSpace.YUV420J)
        yuvDoldur(img, pic, g, y)
        val enc = H264Encoder.createH264Encoder()
        val b = enc.encodeFrame(pic, ByteBuffer.allocate(g * y * 3)).data
        val veri = ByteArray(b.remaining()).also { b.get(it) }
        val nallar = ArrayList<ByteArray>()
        var bas = -1
        var i = 0
        while (i + 3 <= veri.size) {
            if (veri[i].toInt() == 0 && veri[i + 1].toInt() == 0 && veri[i + 2].toInt() == 1) {
                if (bas >= 0) nallar += veri.copyOfRange(bas, sonSifirlar(veri, i))
                i += 3; bas = i
            } else i++
        }
        if (bas >= 0) nallar += veri.copyOfRange(bas, veri.size)
        return nallar
    }

    private fun sonSifirlar(v: ByteArray, i: Int): Int { var j = i; while (j > 0 && v[j - 1].toInt() == 0) j--; return j }

    private fun yuvDoldur(img: BufferedImage, pic: Picture, g: Int, y: Int) {
        val (yp, up, vp) = Triple(pic.getPlaneData(0), pic.getPlaneData(1), pic.getPlaneData(2))
        for (r in 0 until y) for (x in 0 until g) {
            val rgb = img.getRGB(x, r)
            val (R, G, B) = Triple(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF)
            yp[r * g + x] = ((77 * R + 150 * G + 29 * B shr 8) - 128).toByte()
            if (r % 2 == 0 && x % 2 == 0) {
                val i = r / 2 * (g / 2) + x / 2
                up[i] = ((-43 * R - 85 * G + 128 * B shr 8)).coerceIn(-128, 127).toByte()
                vp[i] = ((128 * R - 107 * G - 21 * B shr 8)).coerceIn(-128, 127).toByte()
            }
        }
    }

    companion object {
        private const val ALAN = "NVR"
        private const val OTURUM = "4B414D45"
        private const val PARCA = 1400
        private const val KARE_SN = 3

        private fun md5(s: String) =
            MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
