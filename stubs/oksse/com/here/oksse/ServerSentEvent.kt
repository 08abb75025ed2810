// Stand-in for com.here.oksse (not served): only the members the app calls.
package com.here.oksse

import okhttp3.Request
import okhttp3.Response

/** One server-sent event stream; events reach the [Listener] on OkHttp's thread. */
interface ServerSentEvent {
    /** The request the stream was opened with. */
    fun request(): Request

    /** Stops the stream; no retry follows and [Listener.onClosed] is called. */
    fun close()

    interface Listener {
        fun onOpen(sse: ServerSentEvent, response: Response)
        fun onMessage(sse: ServerSentEvent, id: String?, event: String?, message: String?)
        fun onComment(sse: ServerSentEvent, comment: String?)
        /** The server asked for another reconnection delay; true accepts it. */
        fun onRetryTime(sse: ServerSentEvent, milliseconds: Long): Boolean
        /** The stream failed; true reconnects after the retry delay. */
        fun onRetryError(sse: ServerSentEvent, throwable: Throwable?, response: Response?): Boolean
        fun onClosed(sse: ServerSentEvent)
        /** Gives the request for a reconnection; null gives up. */
        fun onPreRetry(sse: ServerSentEvent, originalRequest: Request): Request?
    }
}
