/*
 * Declares start, stop and a status-text query that any stream worker must provide.
 */
package net.dortenia.kameraajan.cekirdek

/** Bir akışın yaşam döngüsü. */
interface AkisIsci {
    fun baslat()
    fun durdur()
    fun durum(): String
}
