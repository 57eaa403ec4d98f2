/*
 * Runs a foreground service that keeps the agent from Merkez running. It holds a partial wake lock
 * and a high-performance Wi-Fi lock from onCreate until onDestroy. A main-thread Runnable rebuilds
 * the notification text from the agent's state. Each start command either stops the service or
 * optionally calls Merkez.sifirla before starting the agent, and callers reach it through baslat.
 */
package net.dortenia.kameraajan

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import net.dortenia.kameraajan.cekirdek.Gunluk

/**
 * Arka planda çalışan ön plan servisi.
 *
 * İşi asıl yapan `Merkez`. Servis yalnızca onu yaşatıyor ve bildirimi güncel tutuyor.
 */
class AjanServisi : Service() {

    private var islemciKilidi: PowerManager.WakeLock? = null
    private var wifiKilidi: WifiManager.WifiLock? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The Runnable re-posts itself after every run, so the refresh repeats every 30 s until
     * onDestroy removes it. The first run comes 5 s after onCreate.
     */
    private val bildirimYenile = object : Runnable {
        override fun run() {
            guncelBildirim()
            handler.postDelayed(this, 30_000)
        }
    }

    override fun onBind(i: Intent): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        kanalAc(this)
        val b = bildirim("Başlatılıyor…")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // startForeground runs first in onCreate because a service started with
            // startForegroundService must promptly enter the foreground. On API 29+ it declares
            // the data-sync type.
            startForeground(BILDIRIM_NO, b, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(BILDIRIM_NO, b)
        }

        // İşlemciyi canlı tut — ekran kapansa bile tüm işler devam etsin.
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        islemciKilidi = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KameraAjan:calisma").apply {
            // Because the lock is not reference-counted, the single release in onDestroy frees it.
            setReferenceCounted(false); acquire()
        }
        // Wi-Fi'ı da açık tut — uyku modunda Wi-Fi'ın uyumasını engelle.
        try {
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            wifiKilidi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "KameraAjan:wifi").apply {
                setReferenceCounted(false); acquire()
            }
        } catch (_: Exception) {}

        handler.postDelayed(bildirimYenile, 5000)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, takes the start path unless the settings are
        // unpaired.
        if (intent?.action == EYLEM_DURDUR || !Ayarlar(this).eslesmis) {
            Merkez.sifirla()
            stopSelf()
            return START_NOT_STICKY
        }
        if (intent?.action == EYLEM_YENIDEN) {
            Merkez.sifirla()
        }
        Merkez.ajanAl(this).baslat()
        guncelBildirim()
        // START_STICKY lets the system recreate the service after it is killed, delivering a null
        // intent.
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(bildirimYenile)
        // Each release is wrapped separately, so a failure on one lock still lets the other be
        // released.
        try { islemciKilidi?.release() } catch (_: Exception) {}
        try { wifiKilidi?.release() } catch (_: Exception) {}
        Gunluk.yaz("Servis kapandı")
        super.onDestroy()
    }

    // --- Bildirim ---

    private fun guncelBildirim() {
        val a = Merkez.ajan
        // Branches are tried in order: a missing agent, then an invalid pairing, then a non-empty
        // nvrHata each replace the channel count.
        val metin = when {
            a == null -> "Durdu"
            a.eslesmeGecersiz -> "Eşleşme geçersiz — kutudaki uygulamayı açın"
            a.nvrHata.isNotEmpty() -> a.nvrHata
            else -> {
                val sunucu = a.sunucuDurum
                // A channel counts as active when its sonGonderim is under 120 s old. For example,
                // a send 90 s ago counts and one 150 s ago does not.
                val aktif = a.kanallar.values.count { System.currentTimeMillis() - it.sonGonderim < 120_000 }
                "$sunucu · $aktif kanal görüntü gönderiyor"
            }
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(BILDIRIM_NO, bildirim(metin))
    }

    private fun bildirim(metin: String): Notification {
        // Tapping the notification opens AnaEkran. FLAG_IMMUTABLE is required for PendingIntents
        // on API 31+.
        val ac = PendingIntent.getActivity(
            this, 0,
            Intent(this, AnaEkran::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, KANAL)
        else @Suppress("DEPRECATION") Notification.Builder(this)
        return b.setContentTitle("Kamera Ajan")
            .setContentText(metin)
            .setSmallIcon(R.drawable.ic_bildirim)
            .setOngoing(true)
            .setContentIntent(ac)
            .build()
    }

    companion object {
        const val KANAL = "ajan"
        const val EYLEM_DURDUR = "net.dortenia.kameraajan.DURDUR"
        const val EYLEM_YENIDEN = "net.dortenia.kameraajan.YENIDEN"
        const val BILDIRIM_NO = 7

        fun kanalAc(c: Context) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(KANAL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(KANAL, "Kamera Ajan", NotificationManager.IMPORTANCE_LOW)
                )
            }
        }

        /**
         * When eylem is given, it becomes the action read by onStartCommand. For example,
         * EYLEM_YENIDEN makes the service call Merkez.sifirla before starting again.
         */
        fun baslat(c: Context, eylem: String? = null) {
            val i = Intent(c, AjanServisi::class.java)
            if (eylem != null) i.action = eylem
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i) else c.startService(i)
        }
    }
}
