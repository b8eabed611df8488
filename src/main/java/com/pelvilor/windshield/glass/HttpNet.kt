/*
 * Implements the network interface with two blocking calls: get fetches a response body under one
 * timeout and turns a non-2xx status into Net.Refused, while count opens a TLS socket, checks the
 * hostname, performs the WebSocket upgrade by hand, then reads frames until the listen window
 * ends. Each call opens and closes its own connection in a finally block, so the only state kept
 * between calls is the user agent string.
 */
package com.pelvilor.windshield.glass

import android.util.Base64
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.math.max

/**
 * [Net] backed by a plain HttpURLConnection GET and a minimal raw WebSocket client.
 * The WebSocket payload is never parsed: each complete text message is checked for a
 * substring and then discarded; only the count survives.
 */
class HttpNet(private val agent: String) : Net {

    override fun get(url: String, ms: Long): String {
        // A timeout of zero means wait forever for HttpURLConnection, so ms is raised to at least
        // 1, and the same value bounds both connecting and reading.
        val t = max(1L, ms).toInt()
        val c = (URL(url).openConnection() as HttpURLConnection)
        try {
            c.connectTimeout = t; c.readTimeout = t; c.instanceFollowRedirects = true
            c.setRequestProperty("User-Agent", agent)
            c.setRequestProperty("Accept", "application/json, application/geo+json")
            // Reading responseCode sends the request and blocks until the status line arrives.
            val code = c.responseCode
            if (code !in 200..299) throw Net.Refused(code)
            c.inputStream.use { return String(it.readBytes(), Charsets.UTF_8) }
        } finally { c.disconnect() }
    }

    /**
     * Returns null if the upgrade is refused, malformed or slower than openMs; otherwise returns
     * the number of matching messages and the milliseconds spent listening.
     */
    override fun count(url: String, openMs: Long, listenMs: Long, match: String): LongArray? {
        val uri = URI(url)
        val host = uri.host
        val port = if (uri.port > 0) uri.port else 443
        // For example, an empty path with query a=1 becomes "/?a=1".
        val path = uri.rawPath.orEmpty().ifEmpty { "/" } + (if (uri.rawQuery != null) "?" + uri.rawQuery else "")
        val sock = SSLSocketFactory.getDefault().createSocket() as SSLSocket
        try {
            val t0 = System.currentTimeMillis()
            sock.connect(InetSocketAddress(host, port), openMs.toInt()); sock.soTimeout = openMs.toInt()
            sock.startHandshake()
            // A raw SSLSocket does not check the hostname during the handshake, so the default
            // verifier is applied to the session here.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sock.session))
                throw SSLPeerUnverifiedException("hostname $host not verified")
            val key = Base64.encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) }, Base64.NO_WRAP)
            val out = sock.getOutputStream(); val inp = BufferedInputStream(sock.getInputStream())
            out.write(("GET $path HTTP/1.1\r\nHost: $host\r\nUser-Agent: $agent\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n")
                .toByteArray(Charsets.US_ASCII)); out.flush()
            val head = StringBuilder()
            // Headers are read one byte at a time, so frame bytes that follow the blank line stay
            // in inp; more than about 8 KB of headers, or end of stream, yields null.
            while (!head.endsWith("\r\n\r\n")) {
                val b = inp.read(); if (b < 0 || head.length > 8192) return null; head.append(b.toChar())
            }
            if (!head.startsWith("HTTP/1.1 101")) return null
            // Connecting, the TLS handshake and the upgrade together must finish within openMs,
            // measured from t0.
            if (System.currentTimeMillis() - t0 > openMs) return null

            val start = System.currentTimeMillis()
            val deadline = start + listenMs
            var count = 0L; val msg = ByteArrayOutputStream()
            while (true) {
                val remain = deadline - System.currentTimeMillis(); if (remain <= 0) break
                sock.soTimeout = remain.toInt()                 // the listen window IS the socket deadline
                val fin: Boolean; val op: Int; var len: Long; val masked: Boolean
                try {
                    val b0 = readFully(inp, 2)
                    // FIN is the top bit and the opcode is the low nibble of byte 0; the mask flag
                    // and a 7-bit length are in byte 1.
                    fin = b0[0].toInt() and 0x80 != 0; op = b0[0].toInt() and 0x0F
                    masked = b0[1].toInt() and 0x80 != 0; len = (b0[1].toInt() and 0x7F).toLong()
                } catch (e: SocketTimeoutException) { break }
                val payload: ByteArray
                try {
                    // A length of 126 means a 16-bit length follows and 127 means a 64-bit one;
                    // for example, bytes 0x01 0x00 give 256.
                    if (len == 126L) { val e2 = readFully(inp, 2); len = ((e2[0].toLong() and 0xFF) shl 8) or (e2[1].toLong() and 0xFF) }
                    else if (len == 127L) { val e8 = readFully(inp, 8); len = 0; for (x in e8) len = (len shl 8) or (x.toLong() and 0xFF) }
                    val key4 = if (masked) readFully(inp, 4) else null
                    // A frame declared longer than 4,000,000 bytes ends listening before its
                    // payload is read.
                    if (len > 4_000_000) break
                    payload = readFully(inp, len.toInt())
                    if (key4 != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor key4[i % 4].toInt()).toByte()
                } catch (e: SocketTimeoutException) { break }
                when (op) {
                    // Fragments build up in msg until a frame with FIN set completes the message.
                    0, 1 -> {                                   // continuation / text
                        msg.write(payload)
                        if (fin) {
                            val s = msg.toString("UTF-8")
                            if (s.indexOf(match) >= 0) count++   // match-then-discard: count survives, payload does not
                            msg.reset()
                        }
                    }
                    8 -> break                                  // close
                    else -> {}                                  // other opcodes are ignored
                }
            }
            // This counts from the start of listening, so an early close frame or oversized frame
            // gives less than listenMs.
            val listened = System.currentTimeMillis() - start
            // Sends a close frame with the mask bit set and an empty payload; write errors are
            // ignored because the socket is closed next.
            try { out.write(byteArrayOf(0x88.toByte(), 0x80.toByte(), 0, 0, 0, 0)); out.flush() } catch (e: IOException) { /* closing */ }
            return longArrayOf(count, listened)   // matching msgs + listen ms
        } finally { try { sock.close() } catch (e: IOException) {} }
    }

    /**
     * Loops because read may return fewer bytes than asked; end of stream throws IOException,
     * which count does not catch, so it reaches the caller.
     */
    private fun readFully(inp: BufferedInputStream, n: Int): ByteArray {
        val buf = ByteArray(n); var o = 0
        while (o < n) { val k = inp.read(buf, o, n - o); if (k < 0) throw IOException("closed"); o += k }
        return buf
    }
}
