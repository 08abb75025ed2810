// Stand-in for com.here.oksse (not served): a small server-sent events client over OkHttp 4,
// with only the members the app calls.
package com.here.oksse

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class OkSse(private val client: OkHttpClient = OkHttpClient()) {

    fun newServerSentEvent(request: Request, listener: ServerSentEvent.Listener): ServerSentEvent {
        val sse = RealServerSentEvent(client, request, listener)
        sse.connect(request)
        return sse
    }

    private class RealServerSentEvent(
        private val client: OkHttpClient,
        private val originalRequest: Request,
        private val listener: ServerSentEvent.Listener
    ) : ServerSentEvent {
        @Volatile private var call: Call? = null
        @Volatile private var closed = false
        @Volatile private var retryMs = 3000L
        @Volatile private var lastEventId: String? = null
        private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

        override fun request(): Request = originalRequest

        fun connect(request: Request) {
            if (closed) return
            val builder = request.newBuilder().header("Accept", "text/event-stream").header("Cache-Control", "no-cache")
            lastEventId?.let { builder.header("Last-Event-ID", it) }
            val c = client.newCall(builder.build())
            call = c
            c.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    failed(e, null)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (!response.isSuccessful) {
                        response.close()
                        failed(null, response)
                        return
                    }
                    listener.onOpen(this@RealServerSentEvent, response)
                    try {
                        response.body?.source()?.let { read(it) }
                        response.close()
                        if (!closed) failed(null, null)
                    } catch (e: IOException) {
                        response.close()
                        failed(e, null)
                    }
                }
            })
        }

        /** Reads "field: value" lines; a blank line dispatches the event gathered so far. */
        private fun read(source: okio.BufferedSource) {
            var id: String? = null
            var event: String? = null
            val data = StringBuilder()
            while (!closed) {
                val line = source.readUtf8Line() ?: return
                if (line.isEmpty()) {
                    if (data.isNotEmpty()) {
                        if (data.endsWith("\n")) data.setLength(data.length - 1)
                        if (id != null) lastEventId = id
                        listener.onMessage(this, id ?: lastEventId, event ?: "message", data.toString())
                    }
                    id = null; event = null; data.setLength(0)
                    continue
                }
                if (line.startsWith(":")) {
                    listener.onComment(this, line.substring(1).trimStart())
                    continue
                }
                val colon = line.indexOf(':')
                val field = if (colon < 0) line else line.substring(0, colon)
                var value = if (colon < 0) "" else line.substring(colon + 1)
                if (value.startsWith(" ")) value = value.substring(1)
                when (field) {
                    "data" -> data.append(value).append('\n')
                    "id" -> id = value
                    "event" -> event = value
                    "retry" -> value.toLongOrNull()?.let { if (listener.onRetryTime(this, it)) retryMs = it }
                }
            }
        }

        private fun failed(error: Throwable?, response: Response?) {
            if (closed) return
            if (!listener.onRetryError(this, error, response)) {
                close()
                return
            }
            scheduler.schedule({
                if (!closed) {
                    val next = listener.onPreRetry(this, originalRequest)
                    if (next == null) close() else connect(next)
                }
            }, retryMs, TimeUnit.MILLISECONDS)
        }

        override fun close() {
            if (closed) return
            closed = true
            call?.cancel()
            scheduler.shutdownNow()
            listener.onClosed(this)
        }
    }
}
