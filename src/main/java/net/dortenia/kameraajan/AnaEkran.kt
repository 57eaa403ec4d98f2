/*
 * The launcher screen, its views built in code: the server address and pairing code with the
 * pairing button, a manual update check, unpairing, and a status text refreshed every 2 s while
 * shown (agent, channels, streams, update and the last log lines). Network calls run off the main
 * thread and report back on it.
 */
package net.dortenia.kameraajan

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import net.dortenia.kameraajan.cekirdek.Ajan
import net.dortenia.kameraajan.cekirdek.Gunluk
import net.dortenia.kameraajan.cekirdek.Sunucu

/** Kutunun ekranı: eşleştirme, güncelleme denetimi ve durum. */
class AnaEkran : Activity() {

    private lateinit var adres: EditText
    private lateinit var kod: EditText
    private lateinit var denetle: Button
    private lateinit var kaldir: Button
    private lateinit var mesaj: TextView
    private lateinit var durum: TextView
    private val handler = Handler(Looper.getMainLooper())

    private val yenileyici = object : Runnable {
        override fun run() {
            yenile()
            handler.postDelayed(this, 2000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ayarlar = Ayarlar(this)
        val d = (16 * resources.displayMetrics.density).toInt()
        val kutu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d, d, d, d)
        }
        adres = EditText(this).apply {
            hint = "Sunucu adresi"
            inputType = InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_CLASS_TEXT
            setText(ayarlar.sunucu)
        }
        kod = EditText(this).apply { hint = "Eşleştirme kodu" }
        val eslestir = Button(this).apply { text = "Eşleştir"; setOnClickListener { eslestir() } }
        denetle = Button(this).apply { text = "Güncellemeyi denetle"; setOnClickListener { denetle() } }
        kaldir = Button(this).apply { text = "Eşleşmeyi kaldır"; setOnClickListener { kaldir() } }
        mesaj = TextView(this)
        durum = TextView(this)
        listOf(adres, kod, eslestir, denetle, kaldir, mesaj, durum).forEach { kutu.addView(it) }
        setContentView(ScrollView(this).apply { addView(kutu) })
    }

    override fun onResume() {
        super.onResume()
        // The notification brings the user here; a paired box keeps its service running.
        if (Ayarlar(this).eslesmis) AjanServisi.baslat(this)
        handler.post(yenileyici)
    }

    override fun onPause() {
        handler.removeCallbacks(yenileyici)
        super.onPause()
    }

    private fun eslestir() {
        val a = adres.text.toString().trim()
        val k = kod.text.toString().trim()
        if (a.isEmpty() || k.isEmpty()) {
            mesaj.text = if (a.isEmpty()) "Sunucu adresini yazın" else "Eşleştirme kodunu yazın"
            return
        }
        mesaj.text = "Eşleştiriliyor…"
        Thread {
            try {
                val (jeton, kimlik) = Sunucu(a).eslestir(k, Ayarlar.cihazAdi())
                val ayarlar = Ayarlar(this)
                ayarlar.sunucu = a
                ayarlar.jeton = jeton
                ayarlar.kimlik = kimlik
                Gunluk.yaz("Eşleşti: $kimlik")
                runOnUiThread {
                    mesaj.text = "Eşleşti: $kimlik"
                    kod.setText("")
                    AjanServisi.baslat(this, AjanServisi.EYLEM_YENIDEN)
                    yenile()
                }
            } catch (e: Exception) {
                runOnUiThread { mesaj.text = "Eşleşme başarısız: ${Ajan.hataMetni(e)}" }
            }
        }.start()
    }

    private fun denetle() {
        mesaj.text = "Güncelleme denetleniyor…"
        val c = applicationContext
        Thread {
            val sonuc = try {
                val ayarlar = Ayarlar(c)
                Guncelleme.ayarGeldi(c, Sunucu(ayarlar.sunucu, ayarlar.jeton).ayar(Ayarlar.cihazAdi()), zorla = true)
                Guncelleme.durum
            } catch (e: Exception) {
                "Güncelleme denetlenemedi: ${Ajan.hataMetni(e)}"
            }
            runOnUiThread { mesaj.text = sonuc; yenile() }
        }.start()
    }

    private fun kaldir() {
        Ayarlar(this).temizle()
        AjanServisi.baslat(this, AjanServisi.EYLEM_DURDUR)
        mesaj.text = "Eşleşme kaldırıldı"
        yenile()
    }

    private fun yenile() {
        val ayarlar = Ayarlar(this)
        val gorunur = if (ayarlar.eslesmis) View.VISIBLE else View.GONE
        denetle.visibility = gorunur
        kaldir.visibility = gorunur
        val s = StringBuilder()
        s.append(if (ayarlar.eslesmis) "Eşleşmiş: ${ayarlar.kimlik}" else "Eşleşmemiş").append('\n')
        val a = Merkez.ajan
        if (a == null) s.append("Ajan çalışmıyor\n") else {
            s.append("Sunucu: ${a.sunucuDurum}\n")
            s.append("NVR: ${a.nvrAdres} · ${a.kanalSayisi} kanal\n")
            if (a.nvrHata.isNotEmpty()) s.append("NVR hatası: ${a.nvrHata}\n")
            a.kanallar.toSortedMap().forEach { (no, k) ->
                s.append("Kanal $no: ${k.yontem} · ${k.gonderilen} gönderildi · ${k.sonSure} ms")
                if (k.hata.isNotEmpty()) s.append(" · ${k.hata}")
                s.append('\n')
            }
            a.akisDurumlari().toSortedMap().forEach { (no, d) -> s.append("Canlı $no: $d\n") }
        }
        s.append("Sürüm: ${Guncelleme.mevcutAd(this)}")
        if (Guncelleme.sunucudaki.isNotEmpty()) s.append(" · sunucuda ${Guncelleme.sunucudaki}")
        s.append('\n')
        if (Guncelleme.durum.isNotEmpty()) s.append("Güncelleme: ${Guncelleme.durum}\n")
        s.append("\nGünlük:\n")
        Gunluk.son(15).forEach { s.append(it).append('\n') }
        durum.text = s
    }
}
