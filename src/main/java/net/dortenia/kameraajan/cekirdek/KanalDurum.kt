/*
 * Per-channel counters kept in volatile fields, so that each single write is visible to other
 * threads.
 */
package net.dortenia.kameraajan.cekirdek

/** Kanal başına sayaç ve son durum. */
class KanalDurum {
    @Volatile var gonderilen: Long = 0
    @Volatile var sonGonderim: Long = 0
    @Volatile var sonSure: Int = 0
    @Volatile var yontem: String = ""
    @Volatile var hata: String = ""
}
