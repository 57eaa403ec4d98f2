/*
 * Keeps a newest-first, in-memory log of at most 80 timestamped lines, with writes and reads
 * synchronized on the object.
 */
package net.dortenia.kameraajan.cekirdek

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Ajanın iç günlüğü: en yeni en üstte, en çok 80 satır. */
object Gunluk {
    private val satirlar = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe, and here it is only used inside the synchronized yaz.
     */
    private val bicim = SimpleDateFormat("dd.MM HH:mm:ss", Locale.US)

    @Synchronized
    fun yaz(m: String) {
        val zaman = bicim.format(Date())
        val satir = "$zaman  $m"
        // birbirini izleyen aynı satırlar tekrar edilmez
        if (satirlar.firstOrNull()?.endsWith("  $m") == true) return
        satirlar.addFirst(satir)
        // Trims from the oldest end, so the deque never holds more than 80 entries.
        while (satirlar.size > 80) satirlar.removeLast()
    }

    @Synchronized
    fun son(n: Int): List<String> = satirlar.take(n)
}
