/*
 * Typed getters over parsed JSON maps. Numbers arrive as Double, so sayi and uzun truncate: 2.9
 * becomes 2.
 */
@file:JvmName("JsonKt")

package net.dortenia.kameraajan.cekirdek

// Okuyucunun verdiği haritalardan tipli değer okuma; tip uymazsa varsayılan döner.
fun Map<String, Any?>.metin(ad: String, v: String = "") = this[ad] as? String ?: v
fun Map<String, Any?>.sayi(ad: String, v: Int = 0) = (this[ad] as? Number)?.toInt() ?: v
fun Map<String, Any?>.uzun(ad: String, v: Long = 0) = (this[ad] as? Number)?.toLong() ?: v
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.nesne(ad: String) = this[ad] as? Map<String, Any?>
@Suppress("UNCHECKED_CAST")
fun Map<String, Any?>.sayilar(ad: String): List<Int> =
    (this[ad] as? List<Any?>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()
