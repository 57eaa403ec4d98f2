/*
 * Typed getters over parsed JSON maps. Numbers arrive as Double, so sayi and uzun truncate: 2.9
 * becomes 2.
 */
@file:JvmName("JsonKt")

package net.dortenia.kameraajan.cekirdek

// Okuyucunun verdiği haritalardan tipli değer okuma; tip uymazsa varsayılan döner.
fun metin(m: Map<String, Any?>, ad: String, v: String = "") = m[ad] as? String ?: v
fun sayi(m: Map<String, Any?>, ad: String, v: Int = 0) = (m[ad] as? Number)?.toInt() ?: v
fun uzun(m: Map<String, Any?>, ad: String, v: Long = 0) = (m[ad] as? Number)?.toLong() ?: v
@Suppress("UNCHECKED_CAST")
fun nesne(m: Map<String, Any?>, ad: String) = m[ad] as? Map<String, Any?>
@Suppress("UNCHECKED_CAST")
fun sayilar(m: Map<String, Any?>, ad: String): List<Int> =
    (m[ad] as? List<Any?>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList()
