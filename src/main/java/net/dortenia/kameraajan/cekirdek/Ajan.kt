/*
 * Runs a background agent that pulls settings from a server, turns them into a snapshot schedule
 * and a set of live-stream workers, and pushes the resulting JPEG frames back to the server.
 * baslat starts the settings, snapshot and status threads plus the sender's workers, and durdur
 * interrupts them and stops every stream worker, both under kilit so the two cannot interleave.
 * The settings loop feeds uygula, which rewrites nvr, plan and the stream workers. Snapshot
 * threads read plan and the sira deadlines to pick the next due channel. Both snapshots and stream
 * frames flow into Gonderici, which keeps only the newest frame per channel, while volatile status
 * fields let other threads poll progress.
 */
package net.dortenia.kameraajan.cekirdek

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap

/**
 * Uygulamanın kalbi. Birden çok iş parçacığı:
 *   - ayar döngüsü   : sunucudan ayarları alır, uygular
 *   - anlık döngüsü  : akış dışı kanallar için NVR'den anlık fotoğraf çeker
 *   - akış işçileri  : yüz ve kapı kanalları için canlı RTSP işçilerini yönetir
 *   - gönderici      : kuyruktaki fotoğrafları sunucuya iter
 *   - durum döngüsü  : durumu sunucuya bildirir
 * Android'e bağımlı değil.
 */
class Ajan(
    private val depo: AjanDepo,
    private val cihazAdi: String,
    private val akisFabrikasi: (AkisIstegi, (Int, ByteArray, Int) -> Unit) -> AkisIsci,
    private val log: (String) -> Unit,
    private val ayarGeldi: (Map<String, Any?>) -> Unit = {},
) {
    // True between baslat and durdur; every loop rechecks it on each pass, so clearing it together
    // with an interrupt ends the threads.
    @Volatile var calisiyor = false
        private set
    // Set when the server rejects the pairing, by the settings loop or a sender worker; cleared by
    // the next successful settings fetch or by baslat.
    @Volatile var eslesmeGecersiz = false
        private set
    @Volatile var kanalSayisi = 0
        private set

    // Replaced only when address, port, user or password change, so unchanged settings keep the
    // same instance across fetches.
    @Volatile private var nvr: Nvr? = null
    // Wall-clock millis of the last successful settings fetch; 0 until one succeeds.
    @Volatile var sonAyar = 0L
        private set
    @Volatile var sunucuDurum = "Başlamadı"
        private set
    @Volatile var nvrHata = ""
        private set
    @Volatile var nvrAdres = ""
        private set

    // Created lazily through kanal() and pruned to channels 1..n whenever settings are applied.
    val kanallar = ConcurrentHashMap<Int, KanalDurum>()
    // Published from akislariUygula as a fresh map, so readers outside the lock see a consistent
    // set.
    @Volatile var akisKanallari: Map<Int, String> = emptyMap()   // kanal → "yüz"/"kapı"
        private set

    // Rebuilt in baslat so a restart uses the currently stored server address and token.
    private var sunucu = Sunucu(depo.sunucu, depo.jeton)

    // planlama
    @Volatile private var plan: Map<Int, Int> = emptyMap()
    // Next due time in millis per scheduled channel, read and seeded under synchronized(sira) by
    // the snapshot threads.
    private val sira = ConcurrentHashMap<Int, Long>()
    // Channels a snapshot thread is fetching right now, so two threads never fetch the same
    // channel at once.
    private val mesgul = ConcurrentHashMap.newKeySet<Int>()
    // Millis of the last successful snapshot; the failure count below is reset to 0 on every
    // success.
    @Volatile private var nvrBasarili = 0L
    @Volatile private var nvrBasarisiz = 0

    // akış işçileri
    private val akislar = HashMap<Int, Pair<AkisIstegi, AkisIsci>>()
    // Guards akislar, isler and the start/stop transitions.
    private val kilit = Any()

    private val gonderici = Gonderici()
    private val isler = ArrayList<Thread>()

    // Read under the lock because akislar is a plain HashMap changed by the settings thread.
    fun akisDurumlari(): Map<Int, String> =
        synchronized(kilit) { akislar.mapValues { it.value.second.durum() } }

    // Returns the stored KanalDurum for the channel, creating and storing one on first use.
    fun kanal(no: Int) = kanallar.getOrPut(no) { KanalDurum() }

    // ---- yaşam döngüsü -----------------------------------------------------

    fun baslat() {
        synchronized(kilit) {
            // A second baslat while running is a no-op.
            if (calisiyor) return
            calisiyor = true
            eslesmeGecersiz = false
            sunucu = Sunucu(depo.sunucu, depo.jeton)
            gonderici.baslat()
            isler.clear()
            isler += Thread(::ayarDongusu, "ajan-ayar")
            // ANLIK_ISCI threads share one schedule; mesgul keeps them on different channels.
            repeat(ANLIK_ISCI) { i -> isler += Thread(::anlikDongusu, "ajan-anlik-$i") }
            isler += Thread(::durumDongusu, "ajan-durum")
            // Daemon threads do not keep the JVM alive on their own.
            isler.forEach { it.isDaemon = true; it.start() }
        }
        log("Ajan başladı (${Surum.AD})")
    }

    fun durdur() {
        synchronized(kilit) {
            if (!calisiyor) return
            calisiyor = false
            // Interrupting wakes threads out of uyu, which then returns false and ends their loop.
            isler.forEach { it.interrupt() }
            isler.clear()
            akislar.values.forEach { it.second.durdur() }
            akislar.clear()
            akisKanallari = emptyMap()
            gonderici.durdur()
        }
        sunucuDurum = "Durduruldu"
        log("Ajan durdu")
    }

    // Returns false when interrupted; every caller treats that as the signal to exit.
    private fun uyu(ms: Long): Boolean = try { Thread.sleep(ms); true } catch (_: InterruptedException) { false }

    // ---- ayar döngüsü ------------------------------------------------------

    private fun ayarDongusu() {
        while (calisiyor) {
            // Normally 60 s between fetches; a non-pairing error shortens it to 20 s.
            var bekle = AYAR_ARALIK
            try {
                val a = sunucu.ayar(cihazAdi)
                sonAyar = System.currentTimeMillis()
                sunucuDurum = "Bağlı"
                eslesmeGecersiz = false
                uygula(a)
                // uygulamanın kendi güncelleme denetimi
                try { ayarGeldi(a) } catch (e: Exception) { log("güncelleme denetimi: ${e.message}") }
            } catch (hatasi: Sunucu.EslesmeHatasi) {
                // Pairing rejected: schedule cleared and all streams stopped, but the loop keeps
                // running so a new pairing is picked up by a later fetch.
                eslesmeGecersiz = true
                sunucuDurum = "Eşleşme geçersiz: panelden yeni kod alıp yeniden eşleştirin"
                plan = emptyMap()
                akislariUygula(emptyList())
                log(sunucuDurum)
            } catch (e: Exception) {
                sunucuDurum = "Sunucuya ulaşılamıyor: ${hataMetni(e)}"
                bekle = 20_000L
                log(sunucuDurum)
            }
            if (!uyu(bekle)) return
        }
    }

    // Defaults: port 80, user admin, 8 channels clamped to 1..64, interval 10 s clamped to
    // 1..3600. Overrides in kanal_aralik use string keys; non-numeric keys and non-number values
    // are skipped.
    private fun uygula(a: Map<String, Any?>) {
        val ip = metin(a, "nvr_ip"); val port = sayi(a, "nvr_port", 80)
        val kul = metin(a, "kullanici", "admin"); val sif = metin(a, "sifre")
        val n = sayi(a, "kanal_sayisi", 8).coerceIn(1, 64)
        val aralik = sayi(a, "aralik", 10).coerceIn(1, 3_600)
        val ozel = HashMap<Int, Int>()
        nesne(a, "kanal_aralik")?.forEach { (k, v) ->
            val no = k.toIntOrNull() ?: return@forEach
            (v as? Number)?.let { ozel[no] = it.toInt().coerceIn(1, 3_600) }
        }
        // Face channels outside 1..n are dropped, and door channels exclude any channel already
        // listed as face.
        val yuz = sayilar(a, "yuz").filter { it in 1..n }.toSet()
        // yüz kanalı olan kanal kapı listesine girmez
        val kapi = sayilar(a, "akis").filter { it in 1..n && it !in yuz }.toSet()

        // With no address the schedule empties but running streams are left as they are, because
        // akislariUygula is not reached.
        if (ip.isEmpty()) { nvrHata = "Panelde NVR adresi yok"; plan = emptyMap(); return }
        val eski = nvr
        val yeniNvr = if (eski != null && eski.ip == ip && eski.port == port
            && eski.kullanici == kul && eski.sifre == sif) eski else Nvr(ip, port, kul, sif)
        nvr = yeniNvr
        nvrAdres = "$ip:$port"
        kanalSayisi = n
        // Example: n=4, yuz={2}, kapi={3}, aralik=10, override {4:5} gives plan {1:10, 4:5};
        // channels 2 and 3 get streams instead of snapshots.
        plan = (1..n).filter { it !in yuz && it !in kapi }.associateWith { ozel[it] ?: aralik }
        // Deadlines of unscheduled channels are dropped, so a channel added back gets a fresh
        // staggered start.
        sira.keys.retainAll(plan.keys)
        kanallar.keys.retainAll((1..n).toSet())

        val istekler = mutableListOf<AkisIstegi>()
        if (yuz.isNotEmpty() || kapi.isNotEmpty()) {
            // The NVR is asked for its RTSP port only when at least one stream is wanted.
            val rtspPort = yeniNvr.rtspPortu()
            // kapı kanalları alt yayın (subtype=1)
            kapi.forEach { k ->
                istekler += AkisIstegi(k, false,
                    "rtsp://$ip:$rtspPort/cam/realmonitor?channel=$k&subtype=1", kul, sif, ip, port)
            }
            // yüz kanalları ana yayın (subtype=0)
            yuz.forEach { k ->
                istekler += AkisIstegi(k, true,
                    "rtsp://$ip:$rtspPort/cam/realmonitor?channel=$k&subtype=0", kul, sif, ip, port)
            }
        }
        akislariUygula(istekler)
    }

    // Reconciles running workers with the requested set; does nothing after durdur, so a late
    // settings pass cannot start streams on a stopped agent.
    private fun akislariUygula(istekler: List<AkisIstegi>): Unit = synchronized(kilit) {
        if (!calisiyor) return
        val yeni = istekler.associateBy { it.kanal }
        // değişenleri söküp tak (aynı tanım yaşasın: boşa yeniden bağlanma yok)
        akislar.keys.toList().forEach { no ->
            if (yeni[no] != akislar[no]?.first) {
                // A worker whose request is gone or no longer equal is stopped and removed; an
                // equal request keeps its worker running.
                akislar.remove(no)?.second?.durdur()
                log("Kanal $no canlı akış durdu")
            }
        }
        // Only channels without a worker get a new one, so unchanged channels are not reconnected.
        yeni.forEach { (no, ist) ->
            if (no !in akislar) {
                // çerçeveler gönderici kuyruğuna: kanal başına son çerçeve kalır
                val isci = akisFabrikasi(ist) { kanal, jpeg, ms ->
                    gonderici.koy(kanal, jpeg, ms, "canlı")
                }
                akislar[no] = ist to isci
                isci.baslat()
                log("Kanal $no canlı akış başladı (${if (ist.yuz) "yüz, ana yayın" else "kapı, alt yayın"})")
            }
        }
        akisKanallari = akislar.mapValues { if (it.value.first.yuz) "yüz" else "kapı" }
    }

    // ---- anlık döngüsü -----------------------------------------------------

    private fun anlikDongusu() {
        while (calisiyor) {
            // nvr and plan are read once per pass so a concurrent uygula cannot change them in the
            // middle of a selection.
            val n = nvr
            val p = plan
            val simdi = System.currentTimeMillis()
            var secilen = -1
            var enErken = Long.MAX_VALUE
            // Choosing the earliest idle channel and marking it busy happen together under the
            // sira lock, so two threads never claim the same channel.
            synchronized(sira) {
                for (no in p.keys) {
                    if (no in mesgul) continue
                    // First deadline is staggered by channel: channel 3 becomes due 450 ms after
                    // it is first seen.
                    val t = sira.getOrPut(no) { no * 150L + simdi }   // kanallar kademeli başlasın
                    if (t < enErken) { enErken = t; secilen = no }
                }
                // Nothing is claimed when no idle channel exists or the earliest deadline is still
                // in the future.
                if (secilen <= 0 || enErken > simdi) { secilen = -1 }
                else mesgul.add(secilen)
            }
            if (n == null || secilen < 0) {
                // Sleeps until the earliest deadline, clamped to 50..500 ms: 120 ms away sleeps
                // 120, 2 s away sleeps 500 and rechecks; with nothing scheduled it sleeps 500.
                if (!uyu(if (enErken == Long.MAX_VALUE) 500 else (enErken - simdi).coerceIn(50, 500))) return
                continue
            }
            val no = secilen
            // Interval in millis, falling back to 10 s if the channel left the plan.
            val aralik = (p[no] ?: 10) * 1000L
            val bas = System.currentTimeMillis()
            val d = kanal(no)
            try {
                val jpeg = n.anlik(no)
                val sure = (System.currentTimeMillis() - bas).toInt()
                d.sonSure = sure; d.hata = ""
                nvrBasarili = System.currentTimeMillis(); nvrBasarisiz = 0; nvrHata = ""
                gonderici.koy(no, jpeg, sure, "anlık")
                // Next due time counts from the start of the fetch, so fetch time is part of the
                // interval.
                sira[no] = bas + aralik
            } catch (e: Exception) {
                d.hata = hataMetni(e)
                // bağlantı düzeyindeki hatalar
                val baglanti = e is ConnectException
                    || e is SocketTimeoutException || e is UnknownHostException
                    || e is NoRouteToHostException
                if (baglanti) {
                    // Only connection-level failures count toward flagging the NVR, and only after
                    // more than DURUM_ARALIK without success; before any success nvrBasarili is 0,
                    // so the first such failure sets the flag.
                    nvrBasarisiz++
                    // tek takılmayla panik yok; ~30 sn hiç başarı yoksa NVR düşmüş sayılır
                    if (System.currentTimeMillis() - nvrBasarili > DURUM_ARALIK)
                        nvrHata = "NVR'ye ulaşılamıyor ($nvrAdres): ${d.hata}"
                } else if (e is Nvr.NvrHatasi && e.kod == 401) {
                    // A 401 code is reported at once using the exception's message.
                    nvrHata = e.message ?: "NVR şifresi yanlış"
                }
                // kanal başına bekleme: hatadan sonra en az 30 sn
                sira[no] = System.currentTimeMillis() + maxOf(aralik, 30_000)
            } finally {
                // Released even after a failure so the channel can be picked again at its new
                // deadline.
                mesgul.remove(no)
            }
        }
    }

    // ---- durum döngüsü -----------------------------------------------------

    private fun durumDongusu() {
        // The first report waits 5 s after start.
        if (!uyu(5_000)) return
        while (calisiyor) {
            try {
                // Stream states are keyed by channel number as text for the report.
                val akis = synchronized(kilit) { akislar.mapValues { it.value.second.durum() } }
                    .mapKeys { it.key.toString() }
                // yalnız canlı akışı olmayan kanalların hataları
                val hatalar = kanallar.mapNotNull { (no, d) ->
                    if (d.hata.isNotEmpty() && no !in akisKanallari) no.toString() to d.hata else null
                }.toMap()
                // Per-channel errors are sent only for channels without a live stream.
                sunucu.durum(mapOf("nvr_hata" to nvrHata, "akis" to akis,
                    "kanallar" to hatalar))
            } catch (e: Exception) { log("durum bildirilemedi: ${hataMetni(e)}") }
            if (!uyu(DURUM_ARALIK)) return
        }
    }

    // ---- gönderici ---------------------------------------------------------

    private inner class Gonderici {
        @Volatile private var acik = false
        /**
         * Remove-then-put moves a re-queued channel to the end, so workers take channels oldest
         * first and a newer frame replaces an unsent one.
         */
        private val bekleyen = LinkedHashMap<Int, Triple<ByteArray, Int, String>>()  // kanal başına son fotoğraf
        /**
         * Monitor for bekleyen; koy wakes one waiting worker through it.
         */
        private val k = Object()
        private val isciler = ArrayList<Thread>()

        fun baslat() {
            acik = true
            isciler.clear()
            // GONDERICI workers all drain the same map.
            repeat(GONDERICI) { i ->
                Thread(::dongu, "ajan-gonder-$i").apply { isDaemon = true; start() }.also { isciler += it }
            }
        }

        /**
         * Unsent frames are discarded; the interrupt ends any worker waiting on the monitor.
         */
        fun durdur() {
            acik = false
            isciler.forEach { it.interrupt() }
            synchronized(k) { bekleyen.clear() }
        }

        fun koy(kanal: Int, jpeg: ByteArray, ms: Int, yontem: String) {
            synchronized(k) { bekleyen.remove(kanal); bekleyen[kanal] = Triple(jpeg, ms, yontem); k.notify() }
        }

        private fun dongu() {
            while (acik) {
                val secim: Pair<Int, Triple<ByteArray, Int, String>>?
                synchronized(k) {
                    // The 1 s timed wait rechecks acik even if no notify arrives.
                    while (acik && bekleyen.isEmpty()) {
                        try { k.wait(1_000) } catch (e: InterruptedException) { return }
                    }
                    // The oldest entry is removed while the lock is held, so each frame goes to
                    // exactly one worker.
                    secim = bekleyen.entries.iterator().let { if (it.hasNext()) it.next().let { e -> it.remove(); e.key to e.value } else null }
                }
                // Woken with an empty map, the worker loops back to check acik.
                val (kanal, veri) = secim ?: continue
                val (jpeg, ms, yontem) = veri
                try {
                    sunucu.foto(kanal, jpeg, ms)
                    val d = this@Ajan.kanal(kanal)
                    d.sonGonderim = System.currentTimeMillis(); d.yontem = yontem
                    d.gonderilen++
                    if (yontem == "canlı") d.hata = ""
                } catch (hatasi: Sunucu.EslesmeHatasi) {
                    // The frame is dropped; the worker keeps running so later frames are still
                    // tried.
                    eslesmeGecersiz = true
                    sunucuDurum = "Eşleşme geçersiz: panelden yeni kod alıp yeniden eşleştirin"
                } catch (e: IOException) {
                    sunucuDurum = "Fotoğraf gönderilemedi: ${hataMetni(e)}"
                    // The frame is dropped and the worker pauses 2 s before taking the next one.
                    if (!uyu(2_000)) return
                }
            }
        }
    }

    companion object {
        const val AYAR_ARALIK = 60_000L
        const val DURUM_ARALIK = 30_000L
        const val ANLIK_ISCI = 2
        const val GONDERICI = 3

        /**
         * Fixed short texts for common socket errors; otherwise the message, or the class name
         * when it has none, capped at 120 characters.
         */
        fun hataMetni(e: Throwable): String = when (e) {
            is ConnectException -> "bağlantı reddedildi"
            is SocketTimeoutException -> "zaman aşımı"
            is UnknownHostException -> "adres bulunamadı"
            else -> (e.message ?: e.javaClass.simpleName).take(120)
        }
    }
}
