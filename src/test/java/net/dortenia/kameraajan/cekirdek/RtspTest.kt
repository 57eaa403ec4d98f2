package net.dortenia.kameraajan.cekirdek

import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RtspTest {
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    private fun hex(b: ByteArray) = b.joinToString(" ") { "%02x".format(it) }

    @Test
    fun sdpOku() {
        val h264 = RtspIstemci.sdpOku("v=0\r\na=control:rtsp://h/oturum\r\nm=video 0 RTP/AVP 96\r\n" +
            "a=rtpmap:97 H265/90000\r\na=rtpmap:96 h264/90000\r\n" +
            "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=aM4xsg==,Z0IAHw==\r\nm=audio 0 RTP/AVP 0\r\na=control:ses\r\n")!!
        assertEquals("H264", h264.kodek)
        assertEquals("rtsp://h/oturum", h264.kontrol)
        assertEquals(listOf("67 42 00 1f", "68 ce 31 b2"), h264.parametreler.map(::hex))
        val h265 = RtspIstemci.sdpOku("m=video 0 RTP/AVP 98\na=rtpmap:98 H265/90000\n" +
            "a=fmtp:98 sprop-pps=RAE=; sprop-sps=QgE=; sprop-vps=QAE=\na=control:track1")!!
        assertEquals("H265", h265.kodek)
        assertEquals("track1", h265.kontrol)
        assertEquals(listOf("40 01", "42 01", "44 01"), h265.parametreler.map(::hex))
        assertNull(RtspIstemci.sdpOku("m=video 0 RTP/AVP 96\na=rtpmap:96 MP4V-ES/90000"))
        assertNull(RtspIstemci.sdpOku("m=audio 0 RTP/AVP 0\na=rtpmap:0 PCMU/8000"))
    }

    @Test
    fun adresler() {
        assertEquals("rtsp://h:8554/cam/realmonitor?channel=1&subtype=0",
            RtspIstemci.temizAdres(URI("rtsp://u:p@h:8554/cam/realmonitor?channel=1&subtype=0")))
        assertEquals("rtsp://h/x", RtspIstemci.temizAdres(URI("rtsp://h/x")))
        assertEquals("rtsp://h/a/trackID=0", RtspIstemci.cozumle("rtsp://h/a?x=1", "trackID=0"))
        assertEquals("rtsp://h/a/t", RtspIstemci.cozumle("rtsp://h/a/", "t"))
        assertEquals("RTSP://x/y", RtspIstemci.cozumle("rtsp://h/a", "RTSP://x/y"))
        assertEquals("rtsp://h/a", RtspIstemci.cozumle("rtsp://h/a", "*"))
        assertEquals("rtsp://h/a", RtspIstemci.cozumle("rtsp://h/a", ""))
        assertEquals("Man", String(RtspIstemci.b64("TWFu")!!))
        assertEquals("Ma", String(RtspIstemci.b64("TWE")!!))
        assertNull(RtspIstemci.b64("T*"))
        assertNull(RtspIstemci.b64(" = "))
    }

    private fun rtp(sira: Int, ts: Int, isaret: Boolean, vararg yuk: Int) =
        b(0x80, 96 or (if (isaret) 0x80 else 0), sira shr 8, sira and 0xFF, ts shr 24, ts shr 16 and 0xFF, ts shr 8 and 0xFF, ts and 0xFF, 0, 0, 0, 1) + b(*yuk)

    private fun ac(kodek: String, vararg paketler: ByteArray): List<String> {
        val cikti = ArrayList<String>()
        val a = RtspIstemci.Acici(kodek) { au, anahtar, pts -> cikti += "${hex(au)} $anahtar $pts" }
        paketler.forEach { a.rtp(it, it.size) }
        return cikti
    }

    @Test
    fun h264Birimleri() {
        assertEquals(listOf("00 00 00 01 65 aa true 1000000", "00 00 00 01 67 01 00 00 00 01 68 02 false 2000000",
            "00 00 00 01 65 aa bb cc true 3000000"),
            ac("H264", rtp(1, 90000, true, 0x65, 0xAA),
                rtp(2, 180000, true, 0x18, 0, 2, 0x67, 1, 0, 2, 0x68, 2),
                rtp(3, 270000, false, 0x7C, 0x85, 0xAA), rtp(4, 270000, true, 0x7C, 0x45, 0xBB, 0xCC)))
        // A lost packet in the middle of a unit drops the whole unit; the next one comes through.
        assertEquals(listOf("00 00 00 01 41 01 false 3000000"),
            ac("H264", rtp(10, 90000, false, 0x7C, 0x85, 0xAA), rtp(12, 90000, true, 0x7C, 0x45, 0xBB),
                rtp(13, 270000, true, 0x41, 0x01)))
    }

    @Test
    fun h265Birimleri() {
        assertEquals(listOf("00 00 00 01 40 01 0c 00 00 00 01 26 01 af true 1000000",
            "00 00 00 01 26 01 aa bb true 2000000", "00 00 00 01 02 01 cc false 3000000"),
            ac("H265", rtp(1, 90000, true, 0x60, 0x01, 0, 3, 0x40, 0x01, 0x0C, 0, 3, 0x26, 0x01, 0xAF),
                rtp(2, 180000, false, 0x62, 0x01, 0x93, 0xAA), rtp(3, 180000, true, 0x62, 0x01, 0x53, 0xBB),
                rtp(4, 270000, true, 0x02, 0x01, 0xCC)))
    }
}
