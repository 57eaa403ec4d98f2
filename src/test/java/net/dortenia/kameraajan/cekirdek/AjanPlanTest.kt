/*
 * Runs a real Ajan against NvrTaklidi and SunucuTaklidi, with stream workers that do nothing and
 * only record each AkisIstegi. It checks how the settings become the agent's plan: how many
 * channels, which get live streams, and how often snapshots go out. Each case sleeps a fixed time,
 * then inspects the agent, the recorded requests and the pictures the server received.
 */
package net.dortenia.kameraajan.cekirdek

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import stubs.NvrTaklidi
import stubs.SunucuTaklidi

/** Ajan.uygula's plan, seen from the agent as it runs against the stand-ins. */
class AjanPlanTest {
    @get:Rule val gecici = TemporaryFolder()
    /**
     * No password and no RTSP; this NVR is built when the test instance is created.
     */
    private val nvr = NvrTaklidi("admin", "", File("stubs/resim.jpg").readBytes(), 0, 0, rtsp = false).baslat()
    private val istekler = ArrayList<AkisIstegi>()
    private var ajan: Ajan? = null
    private lateinit var sunucu: SunucuTaklidi

    @After
    fun bitir() { ajan?.durdur(); sunucu.durdur(); nvr.durdur() }

    private fun calistir(ayar: Map<String, Any?>, sure: Long): Ajan {
        val f = gecici.newFile().apply { writeText(Json.yaz(ayar)) }
        sunucu = SunucuTaklidi("1", f, gecici.newFolder(), 0).baslat()
        val jeton = Sunucu(sunucu.adres).eslestir("1", "t").first
        val depo = object : AjanDepo { override var sunucu = this@AjanPlanTest.sunucu.adres
            override var jeton = jeton; override var kimlik = "" }
        // The factory only records each request and hands back a worker that does nothing.
        val a = Ajan(depo, "t", { ist, _ -> istekler += ist
            object : AkisIsci { override fun baslat() {}; override fun durdur() {}; override fun durum() = "" } }, {})
        ajan = a
        a.baslat()
        Thread.sleep(sure)
        return a
    }

    @Test
    fun kanallarAraliklarVeAkislar() {
        // kanal_aralik mixes a valid 0, a non-numeric key and a string value. yuz names channel 9,
        // above the 6 in use, and akis includes channel 0.
        val a = calistir(mapOf("nvr_ip" to "127.0.0.1", "nvr_port" to nvr.httpPort, "kanal_sayisi" to 6,
            "aralik" to 99_999, "kanal_aralik" to mapOf("4" to 0, "x" to 2, "5" to "1"),
            "yuz" to listOf(2, 9), "akis" to listOf(2, 3, 0)), 3_300)
        assertEquals(6, a.kanalSayisi)
        // Only channels 2 and 3 are streamed: 0 is dropped, and 2 is labelled from the yuz list.
        assertEquals(mapOf(2 to "yüz", 3 to "kapı"), a.akisKanallari)
        val rtsp = nvr.rtspPort
        // Channel 3 goes first, on subtype 1, and channel 2 on subtype 0 as yuz. Both use user
        // admin, though the settings name none.
        assertEquals(listOf("rtsp://127.0.0.1:$rtsp/cam/realmonitor?channel=3&subtype=1 admin false",
            "rtsp://127.0.0.1:$rtsp/cam/realmonitor?channel=2&subtype=0 admin true"),
            istekler.map { "${it.rtspAdresi} ${it.kullanici} ${it.yuz}" })
        val sayim = sunucu.fotolar.groupingBy { it.kanal }.eachCount()
        // Streamed channels 2 and 3 send no snapshots. With interval 0, channel 4 sends at least 3
        // in 3.3 s. Channels 1, 5 (given the string "1") and 6 each send once.
        assertEquals(setOf(1, 4, 5, 6), sayim.keys)
        assertEquals(listOf(1, 1, 1), listOf(sayim[1], sayim[5], sayim[6]))
        assertEquals(true, sayim[4]!! >= 3)
    }

    @Test
    fun kanalSayisiSinirlanirAdressizPlanBos() {
        // 500 channels are capped at 64.
        assertEquals(64, calistir(mapOf("nvr_ip" to "127.0.0.1", "nvr_port" to nvr.httpPort, "kanal_sayisi" to 500), 300).kanalSayisi)
        ajan!!.durdur(); sunucu.durdur()
        // Without nvr_ip the agent reports the error, plans no streams and sends no pictures.
        val a = calistir(mapOf("kanal_sayisi" to 0), 1_000)
        assertEquals("Panelde NVR adresi yok", a.nvrHata)
        assertEquals(emptyMap<Int, String>(), a.akisKanallari)
        assertEquals(0, sunucu.fotolar.size)
    }
}
