/*
 * Runs the app against SunucuTaklidi and NvrTaklidi for a set time. It pairs through AnaEkran by
 * typing into its fields and pressing its button, then prints the notification and the screen text
 * every 5 s. Each -D property can replace a default, and pending install sessions are answered the
 * same way in every round. The finally block stops the server and NVR and resets Sistem even when
 * the run fails.
 */
package net.dortenia.kameraajan

import android.content.pm.PackageInstaller
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.NvrTaklidi
import stubs.SunucuTaklidi
import stubs.Sistem

/**
 * The start: runs the app under Robolectric against the server and NVR stand-ins, pairs it through
 * AnaEkran and prints the notification and the screen every few seconds. Not part of the suite:
 * mvn -q test -Dtest=Calistir [-Dkod=… -Dayar=… -Dresim=… -Dsure=… …] (see README).
 */
@RunWith(RobolectricTestRunner::class)
class Calistir {
    /**
     * An empty property counts as absent, so -Dkod= still gives 123456.
     */
    private fun ayar(ad: String, varsayilan: String) = System.getProperty(ad)?.ifEmpty { null } ?: varsayilan

    @Test
    fun calistir() {
        val kod = ayar("kod", "123456")
        val apk = System.getProperty("apk")?.let(::File)
        val sunucu = SunucuTaklidi(kod, File(ayar("ayar", "stubs/ayar.json")), File(ayar("fotolar", "target/fotolar")),
            ayar("sunucuPort", "8080").toInt(), apk, ayar("apkKodu", "2").toInt(), ayar("apkAdi", "2.0")).baslat()
        val nvr = NvrTaklidi(ayar("nvrKullanici", "admin"), ayar("nvrSifre", "admin123"),
            File(ayar("resim", "stubs/resim.jpg")).readBytes(), ayar("nvrPort", "8081").toInt(),
            ayar("rtspPort", "8554").toInt(), ayar("rtsp", "evet") == "evet").baslat()
        // Install permission is granted only for -Dizin=evet.
        Sistem.kurulumIzni(ayar("izin", "hayir") == "evet")
        val kurulum = ayar("kurulum", "basarili")
        try {
            val ekran = Sistem.ekranAc().get()
            Sistem.yaz(ekran, "Sunucu adresi", sunucu.adres)
            Sistem.yaz(ekran, "Eşleştirme kodu", kod)
            Sistem.bas(ekran, "Eşleştir")
            // The deadline comes from -Dsure in seconds, 60 by default.
            val son = System.currentTimeMillis() + ayar("sure", "60").toLong() * 1000
            while (System.currentTimeMillis() < son) {
                Sistem.bekle(5000)
                // Install sessions succeed only while -Dkurulum is basarili, the default;
                // otherwise they fail with a reason. n counts the sessions answered in this round.
                val n = Sistem.kurulumYaniti(if (kurulum == "basarili") PackageInstaller.STATUS_SUCCESS
                    else PackageInstaller.STATUS_FAILURE, if (kurulum == "basarili") null else "Kurulum reddedildi")
                if (n > 0) println("sistem: kurulum oturumu yanıtlandı ($kurulum)")
                println("\n== bildirim: ${Sistem.bildirim()}")
                println("== ekran:\n" + Sistem.ekranMetni(ekran))
            }
        } finally {
            // Sistem is reset before the server and NVR are stopped.
            Sistem.temizle()
            sunucu.durdur()
            nvr.durdur()
        }
    }
}
