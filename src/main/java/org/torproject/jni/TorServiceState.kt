package org.torproject.jni

/**
 * The app's own reader of TorService's state, in the library's package to reach its
 * package-private status.
 */
object TorServiceState {
    /** "OFF", "STARTING", "ON" or "STOPPING". */
    fun currentStatus(): String = TorService.currentStatus

    /** Tor's SOCKS port, or -1 until Tor reports it. */
    fun socksPort(): Int = TorService.socksPort
}
