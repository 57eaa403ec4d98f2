/*
 * Receives the PackageInstaller broadcast for the session committed in Guncelleme.kur and branches
 * on EXTRA_STATUS. A pending-user-action status extracts the system confirmation intent, posts a
 * copy through Guncelleme.bildir and tries to start it directly. Success and every other status
 * only write a log line.
 */
package net.dortenia.kameraajan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import net.dortenia.kameraajan.cekirdek.Gunluk

/**
 * Kurulum oturumunun sonucunu alır: onay gerekiyorsa onay ekranını açar ve bir bildirim düşer,
 * başarı ya da hatayı günlüğe yazar.
 */
class KurulumAlici : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // The default -999 matches no installer status, so an intent without a status falls into
        // the failure branch.
        when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
            // Onay gerekiyor: onay ekranı hem doğrudan açılır hem de bildirim olarak gönderilir;
            // sistem pencereyi göstermese bile kullanıcı bildirime dokunarak açabilir.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val onay = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                } ?: return
                onay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Bildirime Intent'in bir kopyası verilir.
                Guncelleme.bildir(
                    c, "Kamera Ajan güncellemesi hazır", "Kurmak için dokunun", Intent(onay),
                )
                // A direct start from the background can be refused; the exception is swallowed
                // and the notification remains the way to reach the screen.
                try {
                    c.startActivity(onay)
                } catch (_: Exception) {}
            }
            PackageInstaller.STATUS_SUCCESS -> Gunluk.yaz("Güncelleme kuruldu")
            else -> {
                // If the installer supplies no message, the log line ends right after the colon.
                val msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
                Gunluk.yaz("Güncelleme kurulamadı: $msg")
            }
        }
    }
}
