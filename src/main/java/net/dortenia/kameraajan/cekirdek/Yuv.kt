/*
 * Packs a decoder's raw YUV 4:2:0 output buffer into NV21 and scales NV21 pictures down.
 */
package net.dortenia.kameraajan.cekirdek

import java.nio.ByteBuffer

/** Kod çözücü çıktısını NV21'e çevirme ve küçültme. */
object Yuv {
    /**
     * Planar (I420): Y, then U, then V, each plane after stride × sliceHeight (chroma: halves).
     * Semi-planar (NV12): Y, then interleaved U,V. The result is NV21: Y, then interleaved V,U.
     */
    fun tampondan(b: ByteBuffer, ofs: Int, g: Int, y: Int, adim: Int, dilim: Int, yariDuzlem: Boolean): ByteArray {
        val c = ByteArray(g * y * 3 / 2)
        for (r in 0 until y) for (x in 0 until g) c[r * g + x] = b.get(ofs + r * adim + x)
        val renk = ofs + adim * dilim
        var o = g * y
        for (r in 0 until y / 2) for (x in 0 until g / 2) {
            if (yariDuzlem) {
                val i = renk + r * adim + 2 * x
                c[o++] = b.get(i + 1); c[o++] = b.get(i)
            } else {
                val u = renk + r * (adim / 2) + x
                c[o++] = b.get(u + (adim / 2) * (dilim / 2)); c[o++] = b.get(u)
            }
        }
        return c
    }

    /** En yakın komşu ile küçültür. */
    fun kucult(nv21: ByteArray, g: Int, y: Int, yeniG: Int, yeniY: Int): ByteArray {
        val c = ByteArray(yeniG * yeniY * 3 / 2)
        for (r in 0 until yeniY) {
            val kr = r * y / yeniY
            for (x in 0 until yeniG) c[r * yeniG + x] = nv21[kr * g + x * g / yeniG]
        }
        var o = yeniG * yeniY
        for (r in 0 until yeniY / 2) {
            val kr = g * y + (r * y / yeniY) * g
            for (x in 0 until yeniG / 2) {
                val kx = (x * g / yeniG) * 2
                c[o++] = nv21[kr + kx]; c[o++] = nv21[kr + kx + 1]
            }
        }
        return c
    }
}
