/*
 * Stand-in for the box's JPEG encoder behind YuvImage.compressToJpeg, which Robolectric cannot run
 * (no native JPEG): a Robolectric shadow that turns the NV21 picture into RGB and writes it as JPEG
 * with javax.imageio at the given quality.
 */
package stubs

import android.graphics.Rect
import android.graphics.YuvImage
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(YuvImage::class)
class YuvGolgesi {
    @RealObject private lateinit var yuv: YuvImage

    @Implementation
    fun compressToJpeg(alan: Rect, kalite: Int, cikis: OutputStream): Boolean {
        val d = yuv.yuvData
        val (ya, ra) = yuv.strides
        val renk = ya * yuv.height
        val img = BufferedImage(alan.width(), alan.height(), BufferedImage.TYPE_INT_RGB)
        for (r in 0 until alan.height()) for (x in 0 until alan.width()) {
            val (sr, sx) = alan.top + r to alan.left + x
            val l = d[sr * ya + sx].toInt() and 0xFF
            val c = renk + sr / 2 * ra + sx / 2 * 2
            val v = (d[c].toInt() and 0xFF) - 128
            val u = (d[c + 1].toInt() and 0xFF) - 128
            fun k(f: Double) = f.toInt().coerceIn(0, 255)
            img.setRGB(x, r, (k(l + 1.402 * v) shl 16) or (k(l - 0.344 * u - 0.714 * v) shl 8) or k(l + 1.772 * u))
        }
        val yazici = ImageIO.getImageWritersByFormatName("jpeg").next()
        val ayar = yazici.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = kalite / 100f
        }
        ImageIO.createImageOutputStream(cikis).use {
            yazici.output = it
            yazici.write(null, IIOImage(img, null, null), ayar)
        }
        yazici.dispose()
        return true
    }
}
