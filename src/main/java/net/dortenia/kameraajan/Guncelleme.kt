/*
 * Checks a server-sent settings map for a newer Android agent APK, downloads it into the cache
 * directory, compares its SHA-256 with the announced value and hands it to the package installer.
 * ayarGeldi drives the whole path: version compare, throttle, install-permission check, indir,
 * sha256, then kur. The installer's result arrives later as a broadcast to KurulumAlici, which may
 * call bildir. The shared volatile fields calisiyor, sonDeneme and sonSha gate repeated attempts.
 * sunucudaki and durum expose the last announced version and a status text for display.
 */
package net.dortenia.kameraajan

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import net.dortenia.kameraajan.cekirdek.Gunluk
import net.dortenia.kameraajan.cekirdek.Sunucu
import net.dortenia.kameraajan.cekirdek.metin
import net.dortenia.kameraajan.cekirdek.nesne
import net.dortenia.kameraajan.cekirdek.sayi

/**
 * Android ajanının kendi güncellemesi: sunucudaki APK'yı indirir, SHA-256 ile doğrular ve kurar.
 * [calisiyor] aynı anda ikinci bir güncellemeyi engeller.
 */
object Guncelleme {

    /** Aynı sürümün otomatik denemeleri arasındaki en kısa süre (6 saat). */
    private const val ARALIK = 21600000L

    /**
     * True only while ayarGeldi is past its checks and inside the try block; a call that sees it
     * true returns at once.
     */
    @Volatile private var calisiyor = false

    /**
     * Wall-clock milliseconds of the last started attempt; used together with sonSha to throttle
     * automatic retries.
     */
    @Volatile private var sonDeneme = 0L

    /** Otomatik güncellemelerde, aynı sürümü art arda indirmeyi önlemek için saklanan SHA-256. */
    @Volatile private var sonSha: String = ""

    /** En son duyurulan Android ajan sürümü. */
    @Volatile var sunucudaki: String = ""
        private set

    /** Uygulamada gösterilen durum yazısı. */
    @Volatile var durum: String = ""
        private set

    /** Şu anki yüklü sürüm kodu. */
    fun mevcutKod(c: Context): Long {
        val pi = c.packageManager.getPackageInfo(c.packageName, 0)
        // longVersionCode exists only from API 28; older devices read the int versionCode, widened
        // to Long.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
    }

    fun mevcutAd(c: Context): String = c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: ""

    /** Sunucudan telefona gelen ayarda Android güncellemesi varsa indirir/kurar. */
    fun ayarGeldi(c: Context, ayar: Map<String, Any?>, zorla: Boolean = false) {
        // A missing "apk" object means no update is announced, so the announced version is
        // cleared. Only an explicit request (zorla) writes that to the status text.
        val apk = nesne(ayar, "apk") ?: run { sunucudaki = ""; if (zorla) durum = "Sunucuda Android ajan güncellemesi yok"; return }
        val kod = sayi(apk, "surum_kodu")
        val sha = metin(apk, "sha256")
        val ad = metin(apk, "surum")
        // The display name falls back to the numeric code, so code 42 with an empty "surum" is
        // shown as "42".
        sunucudaki = if (ad.isEmpty()) kod.toString() else ad
        // Only a strictly higher code continues; an equal or lower one counts as current.
        if (kod <= mevcutKod(c)) {
            durum = "Güncel"
            return
        }
        synchronized(this) {
            if (calisiyor) return
            // Peşpeşe otomatik güncellemeyi önle; elle istekte yeniden dene.
            if (!zorla && sha == sonSha && System.currentTimeMillis() - sonDeneme < ARALIK) return
            // Timestamp and hash are recorded before the attempt, so a failed download or a missing
            // permission also starts the 6-hour wait.
            sonDeneme = System.currentTimeMillis()
            sonSha = sha
            calisiyor = true
        }
        try {
            // Kurmak için "bilinmeyen uygulama yükleme" izni gerekir; verilmemişse indirmeyiz.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !c.packageManager.canRequestPackageInstalls()) {
                durum = "Yeni sürüm $sunucudaki var: kurmak için \"Bilinmeyen uygulamaları yükle\" izni verin"
                izinBildirimi(c)
                return
            }
            durum = "Yeni sürüm $sunucudaki indiriliyor"
            // A fixed name in the cache directory, so each download overwrites the previous file.
            val hedef = File(c.cacheDir, "guncelleme.apk")
            indir(Sunucu(Ayarlar(c).sunucu).apkAdresi(), hedef)
            // An empty announced hash counts as a failed check, so an APK without a sha256 is
            // never installed; hex case is ignored.
            if (sha.isEmpty() || !sha256(hedef).equals(sha, true)) {
                throw IOException("İndirilen dosya doğrulanamadı")
            }
            // kur only commits the session; the outcome arrives asynchronously in KurulumAlici, so
            // the status says confirmation is awaited rather than done.
            kur(c, hedef)
            durum = "Yeni sürüm $sunucudaki kuruluyor: ekrandaki \"Yükle\" onayını verin"
            Gunluk.yaz(durum)
        } catch (e: Exception) {
            // Download, HTTP status, checksum and installer errors all end here, reported by
            // message or, failing that, by class name.
            durum = "Güncelleme yapılamadı: ${e.message ?: e.javaClass.simpleName}"
            Gunluk.yaz(durum)
        } finally {
            // Also runs on the permission early return, because a return inside try still executes
            // finally.
            calisiyor = false
        }
    }

    /** Sessiz (kullanıcı eylemsiz) kurulum oturumunu açar; sonucu [KurulumAlici] alır. */
    private fun kur(c: Context, apk: File) {
        val kurucu = c.packageManager.packageInstaller
        val ayar = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // From API 31 the session asks to install without a prompt. If the system still needs the
        // user, KurulumAlici receives STATUS_PENDING_USER_ACTION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ayar.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        val oturumId = kurucu.createSession(ayar)
        kurucu.openSession(oturumId).use { oturum ->
            apk.inputStream().use { giris ->
                oturum.openWrite("kameraajan.apk", 0, apk.length()).use { cikis ->
                    giris.copyTo(cikis)
                    // Flushes the written bytes to storage before the session is committed.
                    oturum.fsync(cikis)
                }
            }
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                // From API 31 the result PendingIntent must be mutable so the installer can add
                // its status extras to the intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            // Using the session id as the request code gives each session its own PendingIntent.
            val sonuc = PendingIntent.getBroadcast(c, oturumId, Intent(c, KurulumAlici::class.java), flags)
            oturum.commit(sonuc.intentSender)
        }
    }

    /** "Bilinmeyen uygulamaları yükle" izni ayarını açan bir bildirim gösterir. */
    private fun izinBildirimi(c: Context) {
        val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${c.packageName}"))
        bildir(c, "Kamera Ajan güncellemesi", "Kurmak için \"Bilinmeyen uygulamaları yükle\" iznini verin", i)
    }

    /** Dokunulunca verilen Intent'i açan bir bildirim gösterir. */
    fun bildir(c: Context, baslik: String, metin: String, i: Intent) {
        AjanServisi.kanalAc(c)
        // Needed because the activity may be started from a receiver or service rather than from
        // an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Fixed request code 11 with FLAG_UPDATE_CURRENT: a later call with an equivalent intent
        // updates the existing PendingIntent's extras.
        val pi = PendingIntent.getActivity(c, 11, i, flags)
        @Suppress("DEPRECATION")
        val bldr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(c, AjanServisi.KANAL) else Notification.Builder(c)
        val bildirim = bldr
            .setContentTitle(baslik)
            .setContentText(metin)
            .setSmallIcon(R.drawable.ic_bildirim)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // Fixed id 8, so each new update notice replaces the previous one; posting failures are
        // ignored.
        try {
            (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(8, bildirim)
        } catch (_: Exception) {}
    }

    /**
     * Any response other than HTTP 200 becomes an IOException. Timeouts are 15 s to connect and 60
     * s for each read wait.
     */
    private fun indir(adres: String, hedef: File) {
        val b = URL(adres).openConnection() as HttpURLConnection
        try {
            b.connectTimeout = 15000
            b.readTimeout = 60000
            b.useCaches = false
            if (b.responseCode != 200) throw IOException("Sunucu yanıtı: ${b.responseCode}")
            b.inputStream.use { g -> hedef.outputStream().use { g.copyTo(it) } }
        } finally {
            // Releases the connection even when the status check or the copy throws.
            b.disconnect()
        }
    }

    /**
     * Streams the file in 64 KiB chunks, so the APK is never held in memory whole, and returns 64
     * lowercase hex characters.
     */
    private fun sha256(dosya: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        dosya.inputStream().use { g ->
            val t = ByteArray(65536)
            while (true) {
                val n = g.read(t)
                if (n < 0) break
                md.update(t, 0, n)
            }
        }
        // Each byte becomes two hex digits, with negative bytes taken as unsigned, e.g. byte -1
        // gives "ff".
        return md.digest().joinToString("") { "%02x".format(it) }
    }

}
