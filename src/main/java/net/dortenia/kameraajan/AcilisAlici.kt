/*
 * Starts the agent service from a broadcast receiver after a device boot, a quick boot or a
 * package replacement, but only when Ayarlar reports eslesmis, and logs the trigger first.
 */
package net.dortenia.kameraajan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import net.dortenia.kameraajan.cekirdek.Gunluk

/**
 * Kutu açılınca (ya da uygulama güncellenince) ajanı otomatik başlatır — eşleşmişse.
 * BOOT_COMPLETED, MY_PACKAGE_REPLACED ve QUICKBOOT_POWERON olaylarını dinler.
 */
class AcilisAlici : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // An action-less broadcast, or any action besides the three below, returns without
        // logging.
        val olay = i.action ?: return
        val gecerli = olay == Intent.ACTION_BOOT_COMPLETED ||
            olay == Intent.ACTION_MY_PACKAGE_REPLACED ||
            olay == "android.intent.action.QUICKBOOT_POWERON"
        if (!gecerli) return

        val ayarlar = Ayarlar(c)
        if (!ayarlar.eslesmis) return

        Gunluk.yaz(if (olay == Intent.ACTION_MY_PACKAGE_REPLACED)
            "Uygulama güncellendi, ajan başlıyor" else "Kutu açıldı, ajan başlıyor")
        // A failed start is only logged, so the receiver never throws.
        try {
            AjanServisi.baslat(c)
        } catch (e: Exception) {
            Gunluk.yaz("Ajan başlatılamadı: ${e.message}")
        }
    }
}
