package net.dortenia.kameraajan.cekirdek

import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class YuvTest {
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    // A 4×2 picture in a buffer with stride 6 and slice height 4, after a 2-byte offset.
    @Test
    fun duzlemsel() {
        val t = b(9, 9, 1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0) + ByteArray(12) +
            b(21, 22, 0) + ByteArray(3) + b(31, 32, 0) + ByteArray(3)
        assertArrayEquals(b(1, 2, 3, 4, 5, 6, 7, 8, 31, 21, 32, 22),
            Yuv.tampondan(ByteBuffer.wrap(t), 2, 4, 2, 6, 4, false))
    }

    @Test
    fun yariDuzlemsel() {
        val t = b(1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0) + ByteArray(12) + b(21, 31, 22, 32, 0, 0)
        assertArrayEquals(b(1, 2, 3, 4, 5, 6, 7, 8, 31, 21, 32, 22),
            Yuv.tampondan(ByteBuffer.wrap(t), 0, 4, 2, 6, 4, true))
    }

    @Test
    fun kucult() {
        val y = ByteArray(16) { it.toByte() }
        val nv21 = y + b(100, 101, 102, 103, 104, 105, 106, 107)
        assertArrayEquals(b(0, 2, 8, 10, 100, 101), Yuv.kucult(nv21, 4, 4, 2, 2))
    }
}
