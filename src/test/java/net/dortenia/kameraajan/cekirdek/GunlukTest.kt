/*
 * Checks that Gunluk drops a line repeating the one before it, keeps only the last 80 lines and
 * returns the newest through son.
 */
package net.dortenia.kameraajan.cekirdek

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GunlukTest {
    @Test
    fun tekrarAtilirSeksenSatirKalir() {
        Gunluk.yaz("tekrar"); Gunluk.yaz("tekrar")
        assertTrue(Gunluk.son(1)[0].endsWith("  tekrar"))
        assertEquals(1, Gunluk.son(2).count { it.endsWith("  tekrar") })
        // 100 more lines go past the limit, yet son(200) still gives 80.
        repeat(100) { Gunluk.yaz("satır $it") }
        assertEquals(80, Gunluk.son(200).size)
        assertTrue(Gunluk.son(1)[0].endsWith("satır 99"))
    }
}
