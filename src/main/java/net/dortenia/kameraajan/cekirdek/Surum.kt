/*
 * The agent's version name, the same as the manifest's versionName, and the User-Agent that the
 * NVR, RTSP and server clients send.
 */
package net.dortenia.kameraajan.cekirdek

/** Ajanın sürümü. */
object Surum {
    const val AD = "1.0"
    const val AJAN = "KameraAjan/$AD (Android)"
}
