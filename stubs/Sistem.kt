/*
 * Stand-in for Android's own part of the box, which Robolectric's shadows play and this drives:
 * the system that creates AjanServisi for each start the app asks for, hands it later start
 * intents and destroys it once it stopped itself; the main looper kept running with the clock;
 * the launcher opening AnaEkran and a person typing and pressing its buttons; the "install
 * unknown apps" switch and the package installer's verdict on a committed session.
 */
package stubs

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import net.dortenia.kameraajan.AjanServisi
import net.dortenia.kameraajan.AnaEkran
import net.dortenia.kameraajan.Merkez
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

object Sistem {
    private var servis: ServiceController<AjanServisi>? = null
    private var baslatma = 0
    private val cevaplanan = HashSet<Int>()

    val uygulama: Application get() = RuntimeEnvironment.getApplication()
    val servisCalisiyor get() = servis != null

    /** Creates the service for each start asked for, hands on later ones, destroys it once it stopped itself. */
    fun servisleriIsle() {
        val sa = shadowOf(uygulama)
        while (true) {
            val i = sa.nextStartedService ?: break
            if (i.component?.className != AjanServisi::class.java.name) continue
            val s = servis ?: Robolectric.buildService(AjanServisi::class.java, i).create().also { servis = it }
            s.withIntent(i).startCommand(0, ++baslatma)
            if (shadowOf(s.get()).isStoppedBySelf) {
                s.destroy()
                servis = null
            }
        }
    }

    /** Lets ms pass on the wall clock and the main looper alike, or less once kosul holds. */
    fun bekle(ms: Long, kosul: () -> Boolean = { false }): Boolean {
        val son = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < son) {
            servisleriIsle()
            if (kosul()) return true
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        servisleriIsle()
        return kosul()
    }

    /** The ongoing notification's text. */
    fun bildirim(no: Int = AjanServisi.BILDIRIM_NO): String {
        val nm = uygulama.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(nm).getNotification(no)?.extras?.getCharSequence("android.text")?.toString().orEmpty()
    }

    /** Opens AnaEkran as the launcher does. */
    fun ekranAc(): ActivityController<AnaEkran> = Robolectric.buildActivity(AnaEkran::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()

    /** The view that shows this text or hint. */
    fun <T : TextView> bul(a: Activity, metin: String): T {
        fun ara(v: View): TextView? = when {
            v is TextView && (v.text.toString() == metin || v.hint?.toString() == metin) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { ara(v.getChildAt(it)) }
            else -> null
        }
        @Suppress("UNCHECKED_CAST")
        return ara(a.window.decorView) as T? ?: error("Ekranda yok: $metin")
    }

    /** The texts on the screen that a person reads, fields and buttons left out. */
    fun ekranMetni(a: Activity): String {
        fun ara(v: View): List<String> = when (v) {
            is EditText, is Button -> emptyList()
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { ara(v.getChildAt(it)) }
            else -> emptyList()
        }
        return ara(a.window.decorView).joinToString("\n")
    }

    /** Types into the field with this hint. */
    fun yaz(a: Activity, ipucu: String, metin: String) = bul<TextView>(a, ipucu).setText(metin)

    fun bas(a: Activity, dugme: String) {
        bul<TextView>(a, dugme).performClick()
    }

    /** The "install unknown apps" switch in the system settings. */
    fun kurulumIzni(verildi: Boolean) = shadowOf(uygulama.packageManager).setCanRequestPackageInstalls(verildi)

    /** The installer's verdict on every committed session, sent to the PendingIntent the app gave. */
    fun kurulumYaniti(durum: Int, mesaj: String? = null): Int {
        val kurucu = shadowOf(uygulama.packageManager.packageInstaller)
        // The app may be opening a session on its own thread meanwhile: then ask again later.
        val oturumlar = try {
            ReflectionHelpers.getField<Map<Int, PackageInstaller.Session>>(kurucu, "sessions").toMap()
        } catch (_: ConcurrentModificationException) { return 0 }
        var n = 0
        for ((no, o) in oturumlar) {
            // A session is answered once, after the app committed it.
            val alici = ReflectionHelpers.getField<IntentSender?>(Shadow.extract(o), "statusReceiver") ?: continue
            if (!cevaplanan.add(no)) continue
            val i = Intent().putExtra(PackageInstaller.EXTRA_STATUS, durum)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, mesaj)
            if (durum == PackageInstaller.STATUS_PENDING_USER_ACTION)
                i.putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
            alici.sendIntent(uygulama, 0, i, null, null)
            n++
        }
        return n
    }

    /** Ends what a run left: the agent, the service, answered sessions and the queue of started services. */
    fun temizle() {
        Merkez.sifirla()
        servis?.destroy()
        servis = null
        cevaplanan.clear()
        shadowOf(uygulama).clearStartedServices()
    }
}
