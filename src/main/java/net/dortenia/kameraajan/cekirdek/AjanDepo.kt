/*
 * Declares three readable and writable string properties that an implementation must keep.
 */
package net.dortenia.kameraajan.cekirdek

/** Ajanın kalıcı bilgileri. */
interface AjanDepo {
    var kimlik: String
    var sunucu: String
    var jeton: String
}
