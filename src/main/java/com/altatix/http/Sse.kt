package com.altatix.http

import java.io.IOException
import java.io.OutputStream
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.isActive
import tools.jackson.databind.ObjectMapper

/**
 * Single-writer SSE channel over a stream. [send] and [ping] refuse to write once the coroutine context is no longer
 * active and throw an IOException instead.
 */
class Sse(
    private val out: OutputStream,
    private val mapper: ObjectMapper,
    private val context: CoroutineContext,
) {

    /** Frames [data] as JSON under [event]; an optional [id] is written as the frame's id field. */
    @Synchronized
    fun send(event: String, data: Any, id: String? = null) {
        if (!context.isActive) {
            throw IOException("Client disconnected")
        }

        val frame = buildString {
            if (id != null) {
                append("id: ").append(id).append('\n')
            }
            append("event: ").append(event).append('\n')
            // The serialized JSON must stay on one line, since a newline would end this data field
            // early.
            append("data: ").append(mapper.writeValueAsString(data)).append('\n')
            // The blank line ends the frame; without it the client never dispatches the event.
            append('\n')
        }

        out.write(frame.toByteArray(Charsets.UTF_8))
        // Flushing pushes each frame out at once instead of leaving it in a buffer.
        out.flush()
    }

    /** Writes an initial comment frame and flushes the stream. */
    @Synchronized
    fun open() {
        // Lines starting with a colon are SSE comments, which clients ignore.
        out.write(": open\n\n".toByteArray(Charsets.UTF_8))
        out.flush()
    }

    /** Keep-alive comment. Throws IOException once the coroutine context is no longer active. */
    @Synchronized
    fun ping() {
        if (!context.isActive) {
            throw IOException("Client disconnected")
        }
        out.write(": ping\n\n".toByteArray(Charsets.UTF_8))
        out.flush()
    }
}
