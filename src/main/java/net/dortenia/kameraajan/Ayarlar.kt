/*
 * Stores the agent's server address, token and identity in a private SharedPreferences file named
 * "ajan". Each property reads from the file on every access and writes asynchronously with apply.
 * A missing value reads as an empty string.
 */
package net.dortenia.kameraajan

import android.content.Context
import android.os.Build
import net.dortenia.kameraajan.cekirdek.AjanDepo

/** Kalıcı ayarlar: sunucu adresi, jeton ve kimlik. */
class Ayarlar(c: Context) : AjanDepo {
    private val prefs = c.applicationContext.getSharedPreferences("ajan", Context.MODE_PRIVATE)
    override var sunucu: String
        get() = prefs.getString("sunucu", "") ?: ""
        set(v) { prefs.edit().putString("sunucu", v).apply() }
    override var jeton: String
        get() = prefs.getString("jeton", "") ?: ""
        set(v) { prefs.edit().putString("jeton", v).apply() }
    override var kimlik: String
        get() = prefs.getString("kimlik", "") ?: ""
        set(v) { prefs.edit().putString("kimlik", v).apply() }

    /**
     * Counts as paired when both server and token are set; kimlik is not required.
     */
    val eslesmis: Boolean get() = sunucu.isNotEmpty() && jeton.isNotEmpty()
    /**
     * Removes only the token and identity, so the server address survives.
     */
    fun temizle() { prefs.edit().remove("jeton").remove("kimlik").apply() }

    companion object {
        fun cihazAdi(): String {
            val m = Build.MODEL ?: ""
            val u = Build.MANUFACTURER ?: ""
            val marka = u.replaceFirstChar { it.uppercase() }
            // Example: manufacturer "abc" and model "X1" give "Android: Abc X1". A model "ABC X1"
            // already starts with the manufacturer, so it gives "Android: ABC X1".
            return "Android: " + (if (m.startsWith(u, ignoreCase = true)) m else "$marka $m").trim()
        }
    }
}
