package com.altatix.http.example

import com.altatix.http.HttpError
import com.altatix.http.body
import com.altatix.http.bytes
import com.altatix.http.header
import com.altatix.http.json
import com.altatix.http.localHttp
import com.altatix.http.path
import com.altatix.http.query
import com.altatix.http.sse
import com.altatix.http.text
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.flow.MutableSharedFlow
import tools.jackson.databind.json.JsonMapper
import java.util.concurrent.CopyOnWriteArrayList

/** The body of POST /api/notes; the defaults give Jackson a no-argument constructor. */
class Note(var text: String = "", var tags: List<String> = emptyList())

private const val PAGE = """<!doctype html><title>Notes</title><pre id="log"></pre>
<script>new EventSource("/api/events").addEventListener("note", e => log.append(e.data + "\n"))</script>"""

/** Serves a small notes API on 127.0.0.1 at the port given as the first argument (8080 when none). */
fun main(args: Array<String>) {
  // A first argument that is not a number makes toInt throw NumberFormatException, so the server
  // never starts.
  val port = args.firstOrNull()?.toInt() ?: 8080
  val notes = CopyOnWriteArrayList<Note>()
  // With no subscribers an emitted note is dropped; with subscribers, emit suspends only once 64
  // notes wait unread.
  val posted = MutableSharedFlow<Note>(extraBufferCapacity = 64)
  embeddedServer(Netty, port = port, host = "127.0.0.1") {
    // The refusal turns the IndexOutOfBoundsException from an out-of-range /api/notes/{index} into
    // a 404.
    localHttp(
      port,
      JsonMapper.builder().build(),
      refusals = { exception<IndexOutOfBoundsException> { call, _ -> call.text(404, "No such note") } },
      fallback = { call ->
        if (call.path != "/") throw HttpError(404, "Not found")
        call.bytes(200, "text/html; charset=utf-8", PAGE.toByteArray())
      },
    )
    routing {
      get("/api/notes") { call.json(notes) }
      post("/api/notes") {
        val note = call.body(Note::class.java)
        // A blank note is refused before it is stored or broadcast.
        if (note.text.isBlank()) throw HttpError(400, "A note needs text")
        notes.add(note)
        // The note is added before it is emitted, so a listener that then reads the list or the
        // replay finds it.
        posted.emit(note)
        call.json(note, 201)
      }
      get("/api/notes/{index}") { call.json(notes[call.parameters["index"]!!.toInt()]) }
      // Without a type, whatever JSON arrives is echoed back.
      post("/api/echo") { call.json(call.body()) }
      get("/api/whoami") {
        call.text(200, "path=${call.path} name=${call.query("name")} agent=${call.header("User-Agent")}\n")
      }
      get("/api/notes/replay") {
        // Each note's list index becomes its event id.
        call.sse { notes.forEachIndexed { index, note -> send("note", note, index.toString()) } }
      }
      get("/api/events") { call.sse(posted, idleMs = 5_000) { send("note", it) } }
    }
  }.start(wait = true)
}
