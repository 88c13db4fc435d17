/*
 * Holds the request and response times, a TLS flag and the headers of a cached HTTP response, and
 * stores them as newline-separated text. One constructor reads that text form, and the other takes
 * the values from a response object. writeTo emits the same layout, so its output can be read back
 * by the first constructor. Cache-control and content type are parsed from the headers on first
 * access.
 */
package app.net

import gl.e_2
import tk.b0_2
import tk.t_2
import tk.w_2
import util.addHeaderLine

class HttpCacheEntry {
    val sentRequestAtMillis: Long
    val receivedAtMillis: Long
    val isTls: Boolean

    val headers: t_2

    /**
     * NONE mode does no locking, so first access is not synchronized across threads.
     */
    private val cacheControlLazy = lazy(LazyThreadSafetyMode.NONE) {
        tk.d_2.n.b(headers)
    }
    val cacheControl
        by cacheControlLazy

    private val contentTypeLazy = lazy(LazyThreadSafetyMode.NONE) {
        headers.b("Content-Type")?.let { w_2.e.b(it) }
    }
    val contentType
        by contentTypeLazy

    // Reads the fields in the order writeTo writes them.
    constructor(source: e_2) {
        sentRequestAtMillis = source.k0().toLong()
        receivedAtMillis = source.k0().toLong()
        // Any positive number reads as TLS, while writeTo stores only 1 or 0.
        isTls = source.k0().toInt() > 0
        val responseHeaderLineCount = source.k0().toInt()
        val builder = t_2.a_2()
        // The count line gives how many header lines follow; each line is passed to addHeaderLine
        // as it was written.
        for (i in 0 until responseHeaderLineCount) {
            builder.addHeaderLine(source.k0())
        }
        headers = builder.e()
    }

    constructor(source: b0_2) {
        sentRequestAtMillis = source.l0()
        receivedAtMillis = source.i0()
        // TLS is taken as true whenever t() returns a non-null value.
        isTls = source.t() != null
        headers = source.F()
    }

    fun writeTo(
        sink: gl.d_2
    ) {
        sink.C0(sentRequestAtMillis).writeByte('\n'.code)
        sink.C0(receivedAtMillis).writeByte('\n'.code)
        sink.C0(if (isTls) 1L else 0L).writeByte('\n'.code)
        sink.C0(headers.size.toLong()).writeByte('\n'.code)
        // Each header takes one line, with its two parts joined by ": ", and the reading
        // constructor passes that line to addHeaderLine.
        for (i in 0 until headers.size) {
            sink.X(headers.i(i))
                .X(": ")
                .X(headers.n(i))
                .writeByte('\n'.code)
        }
    }
}
