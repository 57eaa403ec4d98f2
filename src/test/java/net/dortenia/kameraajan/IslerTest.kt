/*
 * Drives the app through the ways Android starts it: AnaEkran, boot and screen broadcasts, and
 * AjanServisi start actions. Each test gets a SunucuTaklidi and an NvrTaklidi started fresh in
 * kur, with their ports read back afterwards. kur writes the settings file the server hands out
 * before starting the server. ayar can rewrite that file mid-test, after which tests restart the
 * agent with EYLEM_YENIDEN. Since the agent works on its own threads, most assertions poll with
 * Sistem.bekle up to a time limit, and bitir tears everything down after each test.
 */
package net.dortenia.kameraajan

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import kotlin.random.Random
import net.dortenia.kameraajan.cekirdek.Gunluk
import net.dortenia.kameraajan.cekirdek.Json
import net.dortenia.kameraajan.cekirdek.Sunucu
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.NvrTaklidi
import stubs.Sistem
import stubs.SunucuTaklidi

/** The jobs as Android starts them, against the server and NVR stand-ins. */
@RunWith(RobolectricTestRunner::class)
class IslerTest {
    @get:Rule val gecici = TemporaryFolder()
    private val resim = File("stubs/resim.jpg").readBytes()
    private lateinit var nvr: NvrTaklidi
    private lateinit var sunucu: SunucuTaklidi
    private lateinit var ayarDosyasi: File
    private val app get() = Sistem.uygulama
    private val ayarlar get() = Ayarlar(app)

    @Before
    fun kur() {
        // The NVR's user and password here must match the sifre that ayar writes.
        nvr = NvrTaklidi("admin", "gizli", resim, 0, 0).baslat()
        ayarDosyasi = gecici.newFile("ayar.json")
        // The file must hold settings before the server starts with it.
        ayar()
        sunucu = SunucuTaklidi("4242", ayarDosyasi, gecici.newFolder(), 0).baslat()
    }

    @After
    fun bitir() {
        Sistem.temizle()
        sunucu.durdur()
        nvr.durdur()
    }

    /**
     * Base settings give two channels and interval 1. Pairs in ek are added last, so they override
     * keys of the same name, such as sifre.
     */
    private fun ayar(vararg ek: Pair<String, Any?>) = ayarDosyasi.writeText(Json.yaz(mapOf("nvr_ip" to "127.0.0.1",
        "nvr_port" to nvr.httpPort, "sifre" to "gizli", "kanal_sayisi" to 2, "aralik" to 1) + ek))

    /**
     * Pairs the way a user would, by typing into the screen's fields and pressing its button.
     */
    private fun eslestir(kod: String) = Sistem.ekranAc().get().also {
        Sistem.yaz(it, "Sunucu adresi", sunucu.adres)
        Sistem.yaz(it, "Eşleştirme kodu", kod)
        Sistem.bas(it, "Eşleştir")
    }

    /**
     * Pairs directly through Sunucu without the screen, storing the server and token but no
     * kimlik.
     */
    private fun eslesmis() {
        ayarlar.sunucu = sunucu.adres
        ayarlar.jeton = Sunucu(sunucu.adres).eslestir("4242", "test").first
    }

    @Test
    fun eslestirmeSaklarVeServisiBaslatir() {
        val ekran = eslestir("4242")
        // Waits until the agent reports its server status as Bağlı.
        assertTrue(Sistem.bekle(10_000) { Merkez.ajan?.sunucuDurum == "Bağlı" })
        assertTrue(Sistem.servisCalisiyor)
        assertEquals(sunucu.adres, ayarlar.sunucu)
        assertEquals("kutu-1", ayarlar.kimlik)
        assertTrue(ayarlar.jeton.isNotEmpty())
        // Waits just over the 2000 ms refresh so the status text has been redrawn.
        Sistem.bekle(2_100)
        assertTrue(Sistem.ekranMetni(ekran).contains("Eşleşmiş: kutu-1\nSunucu: Bağlı"))
    }

    @Test
    fun yanlisKodVeBosAlanHicbirSeySaklamaz() {
        // The server only accepts 4242, so 1111 must fail and show the server's reason.
        val ekran = eslestir("1111")
        assertTrue(Sistem.bekle(10_000) { Sistem.ekranMetni(ekran).contains("Eşleştirme kodu geçersiz") })
        Sistem.yaz(ekran, "Eşleştirme kodu", "")
        Sistem.bas(ekran, "Eşleştir")
        // With the code empty, eslestir returns before any thread starts, so the message can be
        // checked at once.
        assertTrue(Sistem.ekranMetni(ekran).startsWith("Eşleştirme kodunu yazın"))
        // A short wait so that any late background write would show up in the asserts below.
        Sistem.bekle(500)
        assertFalse(ayarlar.eslesmis)
        assertFalse(Sistem.servisCalisiyor)
    }

    @Test
    fun acilistaYalnizEslesmisseBaslar() {
        val acilis = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
        app.sendBroadcast(acilis)
        shadowOf(Looper.getMainLooper()).idle()
        // Before pairing, a boot broadcast starts no service.
        assertNull(shadowOf(app).peekNextStartedService())
        eslesmis()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // Even once paired, a screen-on broadcast starts nothing; only the boot broadcast below
        // brings the agent up.
        assertNull(shadowOf(app).peekNextStartedService())
        app.sendBroadcast(acilis)
        assertTrue(Sistem.bekle(2_000) { Merkez.ajan?.calisiyor == true })
    }

    @Test
    fun servisAjaniYonetirBildirimAjaniIzler() {
        eslesmis()
        AjanServisi.baslat(app)
        Sistem.bekle(6_000)
        assertEquals("Bağlı · 2 kanal görüntü gönderiyor", Sistem.bildirim())
        val ilk = Merkez.ajan!!
        // EYLEM_YENIDEN stops the running agent and puts a new, running one in Merkez.
        AjanServisi.baslat(app, AjanServisi.EYLEM_YENIDEN)
        Sistem.bekle(100)
        assertFalse(ilk.calisiyor)
        assertNotSame(ilk, Merkez.ajan)
        assertTrue(Merkez.ajan!!.calisiyor)
        // EYLEM_DURDUR leaves Merkez empty and the service stopped.
        AjanServisi.baslat(app, AjanServisi.EYLEM_DURDUR)
        Sistem.bekle(100)
        assertNull(Merkez.ajan)
        assertFalse(Sistem.servisCalisiyor)
        AjanServisi.baslat(app)
        Sistem.bekle(100)
        // After settings are cleared, a plain start brings neither the agent nor the service back.
        ayarlar.temizle()
        AjanServisi.baslat(app)
        Sistem.bekle(100)
        assertNull(Merkez.ajan)
        assertFalse(Sistem.servisCalisiyor)
    }

    @Test
    fun anliklarSunucuyaUlasirYanlisSifreGorunur() {
        eslesmis()
        AjanServisi.baslat(app)
        // Both channels must reach the server, and the first picture must be byte for byte the
        // image the NVR serves.
        assertTrue(Sistem.bekle(10_000) { sunucu.fotolar.map { it.kanal }.toSet() == setOf(1, 2) })
        assertArrayEquals(resim, sunucu.fotolar[0].veri)
        ayar("sifre" to "yanlis")
        // The restart makes the agent read the wrong password that was just written.
        AjanServisi.baslat(app, AjanServisi.EYLEM_YENIDEN)
        assertTrue(Sistem.bekle(5_000) { Merkez.ajan?.nvrHata == "NVR kullanıcı adı / şifre yanlış" })
    }

    @Test
    fun durumSunucuyaBildirilir() {
        // Channel 2 is streamed, so the report lists it under akis only. kanallar holds just
        // channel 1, carrying the NVR error.
        ayar("sifre" to "yanlis", "akis" to listOf(2))
        eslesmis()
        AjanServisi.baslat(app)
        assertTrue(Sistem.bekle(10_000) { sunucu.sonDurum.isNotEmpty() })
        val d = sunucu.sonDurum
        assertEquals("NVR kullanıcı adı / şifre yanlış", d["nvr_hata"])
        assertEquals(setOf("2"), (d["akis"] as Map<*, *>).keys)
        assertEquals(mapOf("1" to "NVR kullanıcı adı / şifre yanlış"), d["kanallar"])
    }

    @Test
    fun gecersizEslesmeBildirilir() {
        ayarlar.sunucu = sunucu.adres
        // The server never issued this token.
        ayarlar.jeton = "eski-jeton"
        AjanServisi.baslat(app)
        assertTrue(Sistem.bekle(5_000) { Merkez.ajan?.eslesmeGecersiz == true })
        // The notification is read only after a further 5.5 s wait.
        Sistem.bekle(5_500)
        assertEquals("Eşleşme geçersiz — kutudaki uygulamayı açın", Sistem.bildirim())
        // With the pairing refused, no picture is sent and no stream is started.
        assertTrue(sunucu.fotolar.isEmpty())
        assertTrue(Merkez.ajan!!.akisDurumlari().isEmpty())
    }

    @Test
    fun canliAkislarCozulupGonderilir() {
        // Channel 1 is a yuz stream and channel 2 a plain one. Their frames reach the server with
        // ms -2 and -1, at widths 1280 and 960.
        ayar("yuz" to listOf(1), "akis" to listOf(2))
        eslesmis()
        AjanServisi.baslat(app)
        assertTrue(Sistem.bekle(30_000) { sunucu.fotolar.map { it.ms }.containsAll(listOf(-2, -1)) })
        for ((ms, kanal, genislik) in listOf(Triple(-2, 1, 1280), Triple(-1, 2, 960))) {
            val foto = sunucu.fotolar.first { it.ms == ms }
            assertEquals(kanal, foto.kanal)
            val img = ImageIO.read(ByteArrayInputStream(foto.veri))
            assertEquals(genislik, img.width)
            val (orta, kose) = img.getRGB(genislik / 2, img.height / 2) to img.getRGB(5, 5)
            // The centre must be strongly red (red above 200, blue below 120), and at the corner
            // green must exceed red.
            assertTrue(orta shr 16 and 0xFF > 200 && orta and 0xFF < 120 && kose shr 8 and 0xFF > kose shr 16 and 0xFF)
        }
        // Channel 1's stream status must show a rate with one decimal and the 1920×1080 H.264
        // source.
        assertTrue(Merkez.ajan!!.akisDurumlari()[1]!!.matches(Regex("\\d\\.\\d kare/sn · H\\.264 1920×1080")))
    }

    @Test
    fun rtspYoksaUcHatadanSonraAnlikGonderilir() {
        nvr.durdur()
        // The NVR is restarted with RTSP off.
        nvr = NvrTaklidi("admin", "gizli", resim, 0, 0, rtsp = false).baslat()
        ayar("akis" to listOf(2))
        eslesmis()
        AjanServisi.baslat(app)
        assertTrue(Sistem.bekle(20_000) { sunucu.fotolar.any { it.kanal == 2 } })
        // Once the stream cannot open, channel 2 falls back to snapshots and says so in its
        // status.
        assertEquals("yedek: anlık görüntü (canlı yayın açılamadı)", Merkez.ajan!!.akisDurumlari()[2])
        assertArrayEquals(resim, sunucu.fotolar.first { it.kanal == 2 }.veri)
    }

    // ---- güncelleme ----

    private fun apkSunucu(kod: Int): File {
        // The server is rebuilt to offer these 4096 random bytes as version code kod, named
        // "kod.0". Pairing is redone against the new server.
        val apk = gecici.newFile().apply { writeBytes(Random.nextBytes(4096)) }
        sunucu.durdur()
        sunucu = SunucuTaklidi("4242", ayarDosyasi, gecici.newFolder(), 0, apk, kod, "$kod.0").baslat()
        eslesmis()
        return apk
    }

    /**
     * Log lines end in two spaces followed by the message.
     */
    private fun gunlukte(m: String) = Gunluk.son(10).any { it.endsWith("  $m") }

    @Test
    fun guncellemeIndirilirDogrulanirKurulur() {
        apkSunucu(2)
        Sistem.kurulumIzni(true)
        AjanServisi.baslat(app)
        // Waits until an install session exists and has been answered with success.
        assertTrue(Sistem.bekle(10_000) { Sistem.kurulumYaniti(PackageInstaller.STATUS_SUCCESS) > 0 })
        assertEquals("Yeni sürüm 2.0 kuruluyor: ekrandaki \"Yükle\" onayını verin", Guncelleme.durum)
        assertTrue(Sistem.bekle(1_000) { gunlukte("Güncelleme kuruldu") })
    }

    @Test
    fun kurulumHatasiVeOnayIstegiElleDenetim() {
        apkSunucu(2)
        Sistem.kurulumIzni(true)
        // apkSunucu has already paired the box, so opening the screen starts the service through
        // onResume.
        val ekran = Sistem.ekranAc().get()
        assertTrue(Sistem.bekle(10_000) { Sistem.kurulumYaniti(PackageInstaller.STATUS_FAILURE, "Yer yok") > 0 })
        assertTrue(Sistem.bekle(1_000) { gunlukte("Güncelleme kurulamadı: Yer yok") })
        Sistem.bas(ekran, "Güncellemeyi denetle")
        assertTrue(Sistem.bekle(10_000) { Sistem.ekranMetni(ekran).startsWith("Yeni sürüm 2.0 kuruluyor") })
        // After the manual check, exactly one session is pending. Asking for user action turns
        // notification 8 into a tap prompt and starts CONFIRM_INSTALL.
        assertEquals(1, Sistem.kurulumYaniti(PackageInstaller.STATUS_PENDING_USER_ACTION))
        assertTrue(Sistem.bekle(1_000) { Sistem.bildirim(8) == "Kurmak için dokunun" })
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun izinYoksaIndirilmez() {
        apkSunucu(2)
        Sistem.kurulumIzni(false)
        AjanServisi.baslat(app)
        assertTrue(Sistem.bekle(10_000) { Sistem.bildirim(8).isNotEmpty() })
        assertEquals("Kurmak için \"Bilinmeyen uygulamaları yükle\" iznini verin", Sistem.bildirim(8))
        assertEquals("Yeni sürüm 2.0 var: kurmak için \"Bilinmeyen uygulamaları yükle\" izni verin", Guncelleme.durum)
        // Without permission, nothing is written to the cache.
        assertFalse(File(app.cacheDir, "guncelleme.apk").exists())
    }

    @Test
    fun bozukIndirmeKurulmaz() {
        // The file's bytes are replaced after the server has started with it. The test expects
        // verification to fail and no install session to open.
        apkSunucu(2).writeBytes(Random.nextBytes(4096))
        Sistem.kurulumIzni(true)
        AjanServisi.baslat(app)
        assertTrue(Sistem.bekle(10_000) { Guncelleme.durum == "Güncelleme yapılamadı: İndirilen dosya doğrulanamadı" })
        assertEquals(0, Sistem.kurulumYaniti(PackageInstaller.STATUS_SUCCESS))
    }

    @Test
    fun guncelVeSunucudaYok() {
        eslesmis()
        val ekran = Sistem.ekranAc().get()
        Sistem.bas(ekran, "Güncellemeyi denetle")
        // Before apkSunucu, the server offers no APK.
        assertTrue(Sistem.bekle(10_000) { Sistem.ekranMetni(ekran).startsWith("Sunucuda Android ajan güncellemesi yok") })
        apkSunucu(1)
        AjanServisi.baslat(app, AjanServisi.EYLEM_YENIDEN)
        // A server offering version code 1 leaves the status Güncel.
        assertTrue(Sistem.bekle(10_000) { Guncelleme.durum == "Güncel" })
    }

    @Test
    fun ayniSurumAltiSaatBeklerZorlaBeklemez() {
        apkSunucu(2)
        // The settings are fetched once and fed straight to Guncelleme, with no agent involved.
        val ayar = Sunucu(sunucu.adres, ayarlar.jeton).ayar("t")
        Sistem.kurulumIzni(false)
        Guncelleme.ayarGeldi(app, ayar)
        val izinIste = Guncelleme.durum
        Sistem.kurulumIzni(true)
        Guncelleme.ayarGeldi(app, ayar)
        // Repeating the same settings leaves the status as it was, even with permission now
        // granted; only zorla below goes ahead.
        assertEquals(izinIste, Guncelleme.durum)
        Guncelleme.ayarGeldi(app, ayar, zorla = true)
        assertTrue(Guncelleme.durum.startsWith("Yeni sürüm 2.0 kuruluyor"))
        // A different sha256 is handled without zorla, and the downloaded file then fails
        // verification.
        Guncelleme.ayarGeldi(app, ayar + ("apk" to (ayar["apk"] as Map<*, *> + ("sha256" to "farkli"))))
        assertEquals("Güncelleme yapılamadı: İndirilen dosya doğrulanamadı", Guncelleme.durum)
    }
}
