/*
 * Stand-in for the system package installer's handling of a committed session: Robolectric's own
 * session shadow reports success at once, with no status, so this one only keeps the PendingIntent
 * the app gave, and the verdict comes later from Sistem.kurulumYaniti, as on a box.
 */
package stubs

import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.util.ReflectionHelpers

@Implements(PackageInstaller.Session::class)
class KurulumOturumuGolgesi : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(sonuc: IntentSender) =
        ReflectionHelpers.setField(ShadowPackageInstaller.ShadowSession::class.java, this, "statusReceiver", sonuc)
}
