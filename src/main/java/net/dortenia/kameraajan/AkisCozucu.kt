/*
 * Runs one background thread that repeatedly opens an RtspIstemci session for the requested
 * channel and passes each received encoded frame to feedFrame. feedFrame opens a MediaCodec
 * decoder on the first key frame, using the session's parameter sets. Decoded output is throttled
 * to ist.kareSn, converted to NV21 from an Image or the raw output buffer, downscaled when wider
 * than ist.enGenis, compressed to JPEG at quality 80 and handed to gonder. After three failed
 * sessions in a row it switches to sending NVR snapshots for a minute. Otherwise it waits 3 s
 * times the failure count, capped at 30 s. durumMetni carries the latest status to durum().
 */
package net.dortenia.kameraajan

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.collections.ArrayDeque
import net.dortenia.kameraajan.cekirdek.Ajan
import net.dortenia.kameraajan.cekirdek.AkisIsci
import net.dortenia.kameraajan.cekirdek.AkisIstegi
import net.dortenia.kameraajan.cekirdek.Gunluk
import net.dortenia.kameraajan.cekirdek.Nvr
import net.dortenia.kameraajan.cekirdek.RtspIstemci
import net.dortenia.kameraajan.cekirdek.Yuv

/**
 * Tek RTSP oturumunu açan, kareleri kodu çözüp JPEG olarak
 * gönderen çekirdek.
 */
class AkisCozucu(
    private val ist: AkisIstegi,
    private val gonder: (kanal: Int, jpeg: ByteArray, ms: Int) -> Unit,
) : AkisIsci {

    private var worker: Thread? = null
    /**
     * Cleared by durdur. The loop checks it after every session or failure, so it can tell a
     * requested stop from a real error.
     */
    @Volatile private var acik = false
    /**
     * Kept in a field so durdur can stop the blocking calistir from another thread, and so
     * kodcozucuAc can read the current session's parametreler.
     */
    @Volatile private var istemci: RtspIstemci? = null
    override fun baslat() {
        acik = true
        // acik is set before the thread starts, so the loop's first check passes. Because the
        // thread is a daemon, it does not keep the process alive.
        worker = Thread({ dongu() }, "akis-${ist.kanal}").apply { isDaemon = true; start() }
    }

    override fun durdur() {
        // acik is cleared before the client is stopped, so an exception thrown by the stopped
        // calistir is treated as a stop and not as a failure.
        acik = false
        istemci?.durdur()
        worker?.interrupt()
    }

    @Volatile private var durumMetni = "bağlanıyor"

    override fun durum(): String = durumMetni

    /** Verilen süre kadar bekler; iş parçacığı kesilirse false döner. */
    private fun uyu(ms: Long): Boolean = try {
        Thread.sleep(ms); true
    } catch (_: InterruptedException) {
        false
    }

    /**
     * Backoff example: the first failure waits 3 s and the second waits 6 s. The third failure
     * triggers yedekAnlik and resets the counter.
     */
    private fun dongu() {
        var ardisik = 0
        while (acik) {
            // A new client is built for every attempt, and its frame callback feeds the decoder
            // directly.
            istemci = RtspIstemci(ist.rtspAdresi, ist.kullanici, ist.sifre) { kodek, veri, anahtar, ptsMikro ->
                feedFrame(kodek, veri, anahtar, ptsMikro)
            }
            durumMetni = "bağlanıyor"
            // Records when the attempt started, so the catch block can tell whether the session
            // lasted long.
            val baslangic = System.currentTimeMillis()
            try {
                // Blocks until the session ends. A normal return while acik is still true is
                // turned into an error, so it is counted and retried like any other drop.
                istemci!!.calistir()
                if (!acik) break
                throw RtspIstemci.RtspHatasi("akış kesildi")
            } catch (e: Exception) {
                if (!acik) break
                // If the session ran longer than a minute, earlier failures are forgotten and this
                // one counts as the first.
                if (System.currentTimeMillis() - baslangic > 60_000L) ardisik = 0
                ardisik++
                durumMetni = "hata: ${Ajan.hataMetni(e)}"
                Gunluk.yaz("Kanal ${ist.kanal} canlı yayın: $durumMetni")
            } finally {
                // The decoder is closed after every session, so the next session reopens it with
                // fresh parameter sets and waits again for a key frame.
                kodcozucuKapat()
            }
            if (ardisik >= 3) {
                yedekAnlik(60_000)
                ardisik = 0
            } else if (!uyu(minOf(30_000L, 3_000L * ardisik))) {
                break
            }
        }
        kodcozucuKapat()
    }

    /** Canlı akış açılamıyorsa kanal yaşasın diye arada NVR anlığı basar. */
    private fun yedekAnlik(sureMs: Long) {
        if (ist.nvrIp.isEmpty()) {   // NVR yoksa basacak anlık da yok
            uyu(sureMs)
            return
        }
        // Sends snapshots at roughly ist.kareSn until sureMs has passed or acik is cleared. If the
        // NVR address is empty, it only sleeps.
        val nvr = Nvr(ist.nvrIp, ist.nvrPort, ist.kullanici, ist.sifre)
        val bitis = System.currentTimeMillis() + sureMs
        // Milliseconds per frame; for example, kareSn 5 gives 200 ms.
        val adim = 1000L / ist.kareSn
        while (acik && System.currentTimeMillis() < bitis) {
            val t = System.currentTimeMillis()
            try {
                // The third argument is how long fetching the snapshot took, measured from t.
                gonder(ist.kanal, nvr.anlik(ist.kanal), (System.currentTimeMillis() - t).toInt())
                durumMetni = "yedek: anlık görüntü (canlı yayın açılamadı)"
            } catch (e: Exception) {
                durumMetni = "hata: ${Ajan.hataMetni(e)}"
            }
            // Kare aralığının kalanı kadar bekle, en az 100 ms.
            if (!uyu(maxOf(100L, adim - (System.currentTimeMillis() - t)))) return
        }
    }

    // ---- Kod çözücü ----

    private var kodcozucu: MediaCodec? = null
    private var anahtarBekle = true   // ilk temiz anahtar kareye kadar bekle
    /**
     * Used only to label the codec in the status text.
     */
    private var kodcozucuKodek = ""
    /**
     * The format from the latest INFO_OUTPUT_FORMAT_CHANGED; it is reset when the decoder closes.
     */
    private var cikisBicimi: MediaFormat? = null
    /**
     * Reused for every dequeueOutputBuffer call. tamponJpeg reads its offset for the buffer just
     * dequeued.
     */
    private val bilgi = MediaCodec.BufferInfo()
    /**
     * Time of the last frame sent, used to throttle output to the requested rate.
     */
    private var sonKare = 0L
    /**
     * Only the last 10 s of entries are kept, so size / 10 gives frames per second.
     */
    private val gonderimler = ArrayDeque<Long>() // gerçek basılan kare zamanları

    /** Gelen kareyi kod çözücüye verir; gerekirse kod çözücüyü açar. */
    private fun feedFrame(kodek: String, veri: ByteArray, anahtar: Boolean, ptsMikro: Long) {
        // Frames are dropped until a key frame arrives, both at start and after any dropped or
        // oversized frame.
        if (anahtarBekle && !anahtar) return
        try {
            val k = kodcozucu ?: run {
                // The decoder is opened only on a key frame, so decoding never starts mid-stream.
                if (!anahtar) return
                kodcozucuAc(kodek)
            }
            anahtarBekle = false
            // Waits at most 20 ms for a free input buffer.
            val giris = k.dequeueInputBuffer(20_000)
            if (giris < 0) {
                // Tampon dolu: biriken çıktıyı boşalt, bu kareyi atla ve bozulmayı
                // kapatacak ilk anahtar kareye kadar tekrar bekle.
                cikislariAl(k)
                anahtarBekle = true
                return
            }
            val tampon = k.getInputBuffer(giris) ?: return
            tampon.clear()
            if (veri.size > tampon.capacity()) {
                // An oversized frame is queued as an empty buffer so the input slot goes back to
                // the codec. Decoding then resumes at the next key frame.
                k.queueInputBuffer(giris, 0, 0, ptsMikro, 0)
                anahtarBekle = true
                return
            }
            tampon.put(veri)
            k.queueInputBuffer(giris, 0, veri.size, ptsMikro, if (anahtar) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            cikislariAl(k)
        } catch (e: Exception) {
            // Any codec failure closes the decoder; the next key frame reopens it through
            // feedFrame.
            durumMetni = "kod çözücü: ${Ajan.hataMetni(e)}"
            kodcozucuKapat()
        }
    }

    /**
     * The last decoded size, for example "1920×1080", set in nv21Jpeg before any downscale.
     */
    @Volatile private var bicim: String = ""

    private fun kodcozucuAc(kodek: String): MediaCodec {
        // Any codec label other than "H265" is decoded as H.264.
        val mime = if (kodek == "H265") MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
        val f = MediaFormat.createVideoFormat(mime, 1920, 1080)
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        // A 4 MiB maximum input size, so large key frames can fit into an input buffer.
        f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4 * 1024 * 1024)
        // Uses the current session's parameter sets. If the list is empty, no csd buffers are set.
        val parametreler = istemci?.parametreler ?: emptyList()
        if (parametreler.isNotEmpty()) {
            if (kodek == "H265") {
                // H.265: tüm parametre kümeleri Annex-B biçiminde art arda csd-0'a konur.
                val ayar = parametreler.fold(byteArrayOf()) { a, n -> a + RtspIstemci.Acici.BASLANGIC + n }
                f.setByteBuffer("csd-0", ByteBuffer.wrap(ayar))
            } else {
                // For H.264, the first parameter set goes to csd-0 and the second to csd-1, each
                // with a start code prefix. Further entries are ignored.
                parametreler.getOrNull(0)?.let {
                    f.setByteBuffer("csd-0", ByteBuffer.wrap(RtspIstemci.Acici.BASLANGIC + it))
                }
                parametreler.getOrNull(1)?.let {
                    f.setByteBuffer("csd-1", ByteBuffer.wrap(RtspIstemci.Acici.BASLANGIC + it))
                }
            }
        }
        val k = MediaCodec.createDecoderByType(mime)
        // Set before configure, so a failing configure or start is released by kodcozucuKapat.
        kodcozucu = k
        k.configure(f, null, null, 0)
        k.start()
        kodcozucuKodek = kodek
        Gunluk.yaz("Kanal ${ist.kanal}: ${if (kodek == "H265") "H.265" else "H.264"} kod çözücü ${k.name}")
        return k
    }

    private fun kodcozucuKapat() {
        // Returns at once when no decoder is open, so repeated calls are harmless.
        val k = kodcozucu ?: return
        kodcozucu = null
        cikisBicimi = null
        // Makes the next decoder start on a key frame.
        anahtarBekle = true
        // stop and release are guarded separately, so a failing stop still lets release run.
        try { k.stop() } catch (_: Exception) {}
        try { k.release() } catch (_: Exception) {}
    }

    private fun cikislariAl(k: MediaCodec) {
        while (true) {
            // A zero timeout makes this non-blocking; the loop drains all output that is ready,
            // then returns.
            val i = k.dequeueOutputBuffer(bilgi, 0)
            if (i == MediaCodec.INFO_TRY_AGAIN_LATER) return
            if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                cikisBicimi = k.outputFormat
                continue
            }
            if (i >= 0) {
                val simdi = System.currentTimeMillis()
                val aralik = 1000L / ist.kareSn
                // Allows 40 ms of slack. For example, kareSn 5 gives an interval of 200 ms, so a
                // frame is sent once 160 ms have passed since the last one.
                if (simdi - sonKare >= aralik - 40) {
                    try {
                        // Önce Image olarak almayı dene; olmazsa ham çıktı tamponundan oku.
                        val goruntu = try {
                            k.getOutputImage(i)
                        } catch (_: IllegalStateException) {
                            null
                        }
                        val jpeg = if (goruntu == null) tamponJpeg(k, i)
                        else goruntu.use { jpeg(it) }
                        if (jpeg != null) {
                            sonKare = simdi
                            gonder(ist.kanal, jpeg, ist.ms)
                            gonderimler.addLast(simdi)
                            while (gonderimler.isNotEmpty() && simdi - gonderimler.first() > 10_000L) {
                                gonderimler.removeFirst()
                            }
                            // For example, 50 sends in the last 10 s gives 5.0.
                            val kareSn = gonderimler.size / 10.0
                            val kodekEtiket = if (kodcozucuKodek == "H265") "H.265" else "H.264"
                            durumMetni = "%.1f kare/sn · %s %s".format(kareSn, kodekEtiket, bicim)
                        } else {
                            durumMetni = "hata: kutunun kod çözücüsünün kare biçimi okunamıyor"
                        }
                    } catch (e: Exception) {
                        durumMetni = "kare alınamadı: ${Ajan.hataMetni(e)}"
                    }
                }
                // Every output buffer is released without rendering, whether it was sent or
                // skipped, so the codec gets it back.
                k.releaseOutputBuffer(i, false)
            }
        }
    }

    /** Ham çıktı tamponundaki YUV kareyi JPEG'e çevirir; desteklenmeyen renk biçiminde null döner. */
    private fun tamponJpeg(k: MediaCodec, i: Int): ByteArray? {
        // Prefers the last reported output format and falls back to the codec's current one.
        val f = cikisBicimi ?: k.outputFormat
        val renk = f.getInteger(MediaFormat.KEY_COLOR_FORMAT)
        if (renk != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar &&
            renk != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
        ) return null
        val buf = k.getOutputBuffer(i) ?: return null
        // Crop edges are inclusive, so crop-left 0 and crop-right 1919 give a width of 1920.
        var g = if (f.containsKey("crop-right"))
            f.getInteger("crop-right") - f.getInteger("crop-left") + 1 else f.getInteger(MediaFormat.KEY_WIDTH)
        var y = if (f.containsKey("crop-bottom"))
            f.getInteger("crop-bottom") - f.getInteger("crop-top") + 1 else f.getInteger(MediaFormat.KEY_HEIGHT)
        // Rounds width and height down to even values, since 4:2:0 chroma covers 2×2 pixel blocks.
        g = g and 1.inv(); y = y and 1.inv()
        // Stride and slice height are the row pitch and plane height in the buffer. They are
        // passed on as never smaller than the visible size.
        val rawG = if (f.containsKey(MediaFormat.KEY_STRIDE))
            f.getInteger(MediaFormat.KEY_STRIDE) else f.getInteger(MediaFormat.KEY_WIDTH)
        val rawY = if (f.containsKey(MediaFormat.KEY_SLICE_HEIGHT))
            f.getInteger(MediaFormat.KEY_SLICE_HEIGHT) else f.getInteger(MediaFormat.KEY_HEIGHT)
        val packed = Yuv.tampondan(buf, bilgi.offset, g, y, maxOf(rawG, g), maxOf(rawY, y),
            renk == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
        return nv21Jpeg(packed, g, y)
    }

    /** Çözülmüş kareyi istenen boyuta indirip JPEG'e çevirir. */
    private fun jpeg(img: Image): ByteArray? {
        if (img.format != ImageFormat.YUV_420_888 && img.format != ImageFormat.NV21 && img.format != ImageFormat.YV12) return null
        // Without a crop rectangle, the whole image is used.
        val kirp = img.cropRect ?: Rect(0, 0, img.width, img.height)
        // NV21 4:2:0 düzeni çift boyut ister.
        val g = kirp.width() and 1.inv(); val y = kirp.height() and 1.inv()
        return nv21Jpeg(nv21(img, kirp, g, y), g, y)
    }

    private fun nv21Jpeg(kaynak: ByteArray, g0: Int, y0: Int): ByteArray {
        var g = g0; var y = y0
        var nv21 = kaynak
        // Records the decoded size before any downscale.
        bicim = "${g}×${y}"
        if (g > ist.enGenis) {                // kutu istenenden büyük: kendimiz indiriyoruz
            val yeniG = ist.enGenis and 1.inv()
            // The height is scaled in Long arithmetic to avoid Int overflow. For example, enGenis
            // 1280 and a 1920×1080 frame give 1280×720.
            val yeniY = ((y.toLong() * yeniG / g).toInt()) and 1.inv()
            nv21 = Yuv.kucult(nv21, g, y, yeniG, yeniY)
            g = yeniG; y = yeniY
        }
        val cikti = ByteArrayOutputStream(g * y / 4)
        YuvImage(nv21, ImageFormat.NV21, g, y, null)
            .compressToJpeg(Rect(0, 0, g, y), 80, cikti)
        return cikti.toByteArray()
    }

    /**
     * Builds NV21 output: g*y luma bytes followed by g*y/2 bytes of interleaved V and U. For
     * example, 1920×1080 gives 3,110,400 bytes.
     */
    private fun nv21(img: Image, k: Rect, g: Int, y: Int): ByteArray {
        val p = img.planes
        val cikti = ByteArray(g * y * 3 / 2)
        var o = 0
        // Y düzlemi
        val yb = p[0].buffer; val ys = p[0].rowStride; val yp = p[0].pixelStride
        for (r in 0 until y) {
            // The row start includes the crop offset, scaled by the row and pixel strides.
            val bas = (k.top + r) * ys + k.left * yp
            // With a pixel stride of 1 the row is contiguous, so it is copied in bulk.
            if (yp == 1) { yb.position(bas); yb.get(cikti, o, g); o += g }
            else for (c in 0 until g) cikti[o++] = yb[bas + c * yp]
        }
        // Kromalar: NV21 = V sonra U; planar çıktı U ve V ayrı düzlemlerde gelir.
        val ub = p[1].buffer; val vb = p[2].buffer
        val us = p[1].rowStride; val up = p[1].pixelStride
        val vs = p[2].rowStride; val vp = p[2].pixelStride
        for (r in 0 until y / 2) {
            // Chroma is subsampled by 2, so the crop offsets are halved.
            val ur = (k.top / 2 + r) * us + k.left / 2 * up
            val vr = (k.top / 2 + r) * vs + k.left / 2 * vp
            for (c in 0 until g / 2) {
                // Pixel strides let the same loop read both separate planes (stride 1) and
                // interleaved planes (stride 2).
                cikti[o++] = vb[vr + c * vp]
                cikti[o++] = ub[ur + c * up]
            }
        }
        return cikti
    }
}
