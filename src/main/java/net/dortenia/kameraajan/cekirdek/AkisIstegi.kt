/*
 * Immutable stream request whose three derived properties switch together on yuz.
 */
package net.dortenia.kameraajan.cekirdek

/**
 * Bir yayının tanımı. Yüz takibinde kare hızı düşer, genişlik sınırı artar.
 */
data class AkisIstegi(
    val kanal: Int,
    val yuz: Boolean,
    val rtspAdresi: String,
    val kullanici: String,
    val sifre: String,
    val nvrIp: String = "",
    val nvrPort: Int = 80,
) {
    /**
     * These getters are recomputed on each read, so copying the request with another yuz changes
     * all three values at once.
     */
    val kareSn get() = if (yuz) 1 else 2
    val enGenis get() = if (yuz) 1280 else 960
    val ms get() = if (yuz) -2 else -1
}
