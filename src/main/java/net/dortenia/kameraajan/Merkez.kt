/*
 * Holds the one Ajan of the process, created on first use from the stored settings, with
 * AkisCozucu as its stream workers, Gunluk as its log and Guncelleme as its settings callback.
 */
package net.dortenia.kameraajan

import android.content.Context
import net.dortenia.kameraajan.cekirdek.Ajan
import net.dortenia.kameraajan.cekirdek.Gunluk

/** Süreçteki tek ajan. */
object Merkez {
    @Volatile var ajan: Ajan? = null
        private set

    @Synchronized
    fun ajanAl(c: Context): Ajan = ajan ?: run {
        val uygulama = c.applicationContext
        Ajan(Ayarlar(uygulama), Ayarlar.cihazAdi(), ::AkisCozucu, Gunluk::yaz) {
            Guncelleme.ayarGeldi(uygulama, it)
        }.also { ajan = it }
    }

    /** Ajanı durdurur ve unutur; sonraki ajanAl yenisini kurar. */
    @Synchronized
    fun sifirla() {
        ajan?.durdur()
        ajan = null
    }
}
