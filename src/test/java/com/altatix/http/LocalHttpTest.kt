/*
 * Exercises localHttp inside Ktor's testApplication. The app helper installs it with port 8089,
 * one extra allowed origin and a refusal that maps IllegalStateException to 422. It then adds
 * routes that fail, echo, tag and stream, and each test sends client requests and checks the
 * status, headers and body text. Tests that check logging wrap the app in stderr to capture what
 * it logs. Two tests call EntityTag, abandoned and Sse directly.
 */
package com.altatix.http

import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.server.response.header
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.ktor.utils.io.ConnectionClosedException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import tools.jackson.databind.json.JsonMapper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream
import java.util.concurrent.CancellationException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Passed to localHttp and used in the Host and Origin values the guards are expected to accept,
 * such as localhost:8089.
 */
private const val PORT = 8089
private val mapper = JsonMapper.builder().build()

/**
 * Because count is an Int, a string value for it fails binding in `typed body`.
 */
class Item(var name: String = "", var count: Int = 0)

/**
 * Joins status and body, so a 304 with an empty body reads "304 ".
 */
private suspend fun HttpResponse.answer() = "${status.value} ${bodyAsText()}"

/** What [block] writes to stderr, where slf4j-simple logs too. */
private fun stderr(block: () -> Unit): String {
  // Restored in the finally block, so a failing block cannot leave stderr redirected.
  val saved = System.err
  val out = ByteArrayOutputStream()
  // Autoflush puts each write into out before it is read.
  System.setErr(PrintStream(out, true))
  try {
    block()
  } finally {
    System.setErr(saved)
  }
  return out.toString()
}

private fun app(test: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
  application {
    // The extra origin is accepted both as an Origin and as a Host (app.test:3000) by the guards.
    localHttp(PORT, mapper, setOf("http://app.test:3000"), refusals = {
      exception<IllegalStateException> { call, e -> call.text(422, e.message!!) }
    })
    routing {
      get("/api/ok") { call.json(listOf(1)) }
      get("/api/own") {
        call.response.header(HttpHeaders.CacheControl, "max-age=60")
        call.text(200, "own")
      }
      get("/api/fail/{kind}") {
        // Each kind takes a different error path: HttpError keeps its status and text, error()
        // throws IllegalStateException for the refusal, IOException is answered without logging,
        // and any other exception becomes a logged 500.
        when (call.parameters["kind"]) {
          "http" -> throw HttpError(409, "Busy")
          "mapped" -> error("Refused here")
          "io" -> throw IOException("gone")
          else -> throw RuntimeException("x".repeat(400))
        }
      }
      // A limit of 8 bytes admits {"a":12} (8 bytes) and refuses {"a":123} (9 bytes) with 413.
      post("/api/echo") { call.json(call.body(limit = 8)) }
      post("/api/item") { call.json(call.body(Item::class.java, 100)) }
      get("/api/created") { call.json("made", 201) }
      get("/api/big") { call.json("x".repeat(EntityTag.FROM_BYTES - 2)) }
      get("/api/bytes") { call.bytes(202, "image/png", byteArrayOf(1, 2, 3)) }
      get("/api/sse") {
        call.sse {
          // The third argument is written as an id line before the event line.
          send("e", mapOf("a" to 1), "7")
          send("f", listOf(1, 2))
          ping()
        }
      }
      get("/api/flow") {
        // The 500 ms gap exceeds idleMs of 150, so at least one ping falls between the two events.
        call.sse(flow { emit(1); delay(500); emit(2) }, idleMs = 150) { send("n", it) }
      }
      get("/api/who/{x}") {
        // An empty query value gives an empty string and an absent header gives null, as `request
        // values` expects.
        call.text(200, listOf(call.path, call.query("q"), call.query("name"), call.header("X-Id"), call.header("X-No")).joinToString("|"))
      }
    }
  }
  test()
}

class LocalHttpTest {
  @Test
  fun `host guard`() = app {
    // A rejected Host gets 403 even on a path with no route.
    assertEquals("403 Host rejected", client.get("/other") { header(HttpHeaders.Host, "evil.test:$PORT") }.answer())
    assertEquals(200, client.get("/api/ok") { header(HttpHeaders.Host, "localhost:$PORT") }.status.value)
    assertEquals(200, client.get("/api/ok") { header(HttpHeaders.Host, "app.test:3000") }.status.value)
    // The test client's default Host is accepted as well.
    assertEquals(200, client.get("/api/ok").status.value)
  }

  @Test
  fun `origin guard`() {
    val log = stderr {
      app {
        repeat(2) {
          // The two refused requests come from one origin, yet the check below expects one log
          // line.
          assertEquals("403 Origin rejected", client.get("/api/ok") { header(HttpHeaders.Origin, "http://evil.test") }.answer())
        }
        assertEquals(200, client.get("/api/ok") { header(HttpHeaders.Origin, "http://localhost:$PORT") }.status.value)
        assertEquals(200, client.get("/api/ok") { header(HttpHeaders.Origin, "http://app.test:3000") }.status.value)
        // An unrouted path with a bad Origin is not refused by the origin guard; it answers 404.
        assertEquals("404 Not found", client.get("/page") { header(HttpHeaders.Origin, "http://evil.test") }.answer())
      }
    }
    // Splitting and subtracting one counts how often the message occurs.
    assertEquals(1, log.split("Refused requests from a page at http://evil.test").size - 1, log)
  }

  @Test
  fun `common headers`() = app {
    val ok = client.get("/api/ok")
    assertEquals("nosniff", ok.headers["X-Content-Type-Options"])
    assertEquals("no-store", ok.headers[HttpHeaders.CacheControl])
    // A route's own Cache-Control replaces no-store instead of being added beside it.
    assertEquals(listOf("max-age=60"), client.get("/api/own").headers.getAll(HttpHeaders.CacheControl))
    // The 404 and 405 answers get nosniff but no Cache-Control.
    for (answer in listOf(client.get("/api/nothing"), client.delete("/api/ok"), client.get("/other"))) {
      assertEquals("nosniff", answer.headers["X-Content-Type-Options"])
      assertNull(answer.headers[HttpHeaders.CacheControl], answer.status.toString())
    }
  }

  @Test
  fun `errors answer as plain text and only unexpected ones are logged`() {
    val log = stderr {
      app {
        assertEquals("409 Busy", client.get("/api/fail/http").answer())
        assertEquals("422 Refused here", client.get("/api/fail/mapped").answer())
        // The 500 body hides the exception text, which only the log receives.
        assertEquals("500 Request failed", client.get("/api/fail/other").answer())
        client.get("/api/fail/io")
      }
    }
    val failed = log.lines().filter { it.startsWith("Request failed") }
    // The 400-character message is cut to 300 characters in the log, and the IOException and
    // refused errors add no line.
    assertEquals(listOf("Request failed: GET /api/fail/other: RuntimeException: " + "x".repeat(300)), failed)
  }

  @Test
  fun `unknown routes`() {
    app {
      // The route exists only for GET, so DELETE gets 405.
      assertEquals("405 Method not allowed", client.delete("/api/ok").answer())
      assertEquals("404 Not found", client.get("/other").answer())
    }
    testApplication {
      application {
        localHttp(PORT, mapper, fallback = { call -> if (call.path == "/") call.text(200, "home") else throw HttpError(410, "Gone") })
      }
      assertEquals("200 home", client.get("/").answer())
      assertEquals("410 Gone", client.get("/old").answer())
      // An /api path gets 404 without reaching the fallback, unlike /old.
      assertEquals("404 Not found", client.get("/api/old").answer())
    }
  }

  @Test
  fun `JSON body`() = app {
    assertEquals("200 {\"a\":12}", client.post("/api/echo") { setBody("{\"a\":12}") }.answer())
    assertEquals("413 Request too large", client.post("/api/echo") { setBody("{\"a\":123}") }.answer())
    // Empty, whitespace-only and truncated bodies all give 400 Invalid JSON.
    for (body in listOf("", " ", "{")) {
      assertEquals("400 Invalid JSON", client.post("/api/echo") { setBody(body) }.answer())
    }
  }

  @Test
  fun `typed body`() = app {
    assertEquals("200 {\"count\":2,\"name\":\"a\"}", client.post("/api/item") { setBody("{\"name\":\"a\",\"count\":2}") }.answer())
    val wrong = client.post("/api/item") { setBody("{\"count\":\"x\"}") }.answer()
    // 221 minus "400 " leaves 217 characters of body; minus "Invalid request: " (17) that leaves
    // at most 200 characters of the one-line detail.
    assertTrue(wrong.startsWith("400 Invalid request: Cannot deserialize") && '\n' !in wrong && wrong.length <= 221, wrong)
    // A JSON null for a typed body is refused without detail.
    assertEquals("400 Invalid request", client.post("/api/item") { setBody("null") }.answer())
  }

  @Test
  fun `JSON answer`() = app {
    val plain = client.get("/api/ok")
    assertEquals("application/json; charset=utf-8", plain.headers[HttpHeaders.ContentType])
    assertNull(plain.headers[HttpHeaders.ETag])
    // With an If-None-Match header even a small answer is tagged; the plain request above gets no
    // tag.
    val tag = client.get("/api/ok") { header(HttpHeaders.IfNoneMatch, "\"other\"") }.headers[HttpHeaders.ETag]!!
    assertTrue(Regex("\"[0-9a-f]{32}\"").matches(tag), tag)
    // A weak copy of the tag inside a list still matches, giving 304 with an empty body.
    assertEquals("304 ", client.get("/api/ok") { header(HttpHeaders.IfNoneMatch, "\"a\", W/$tag") }.answer())
    // The quoted string serializes to exactly FROM_BYTES bytes, which is enough for a tag without
    // If-None-Match.
    assertTrue(client.get("/api/big").headers.contains(HttpHeaders.ETag))
    // Only a GET answered 200 gets a tag.
    assertNull(client.post("/api/echo") { header(HttpHeaders.IfNoneMatch, "*"); setBody("1") }.headers[HttpHeaders.ETag])
    // A 201 gets no tag even with "*".
    assertNull(client.get("/api/created") { header(HttpHeaders.IfNoneMatch, "*") }.headers[HttpHeaders.ETag])
  }

  @Test
  fun `entity tags match lists, weak tags and any`() {
    assertTrue(EntityTag.matches("\"a\", W/\"t\"", "\"t\""))
    assertTrue(EntityTag.matches("*", "\"t\""))
    // "t2" is not counted as a match for "t", though its text starts with t.
    assertFalse(EntityTag.matches("\"a\", \"t2\"", "\"t\""))
  }

  @Test
  fun `plain answers`() = app {
    val bytes = client.get("/api/bytes")
    assertEquals(202, bytes.status.value)
    assertEquals("image/png", bytes.headers[HttpHeaders.ContentType])
    assertContentEquals(byteArrayOf(1, 2, 3), bytes.bodyAsBytes())
    // text() labels its answers as UTF-8 plain text.
    assertEquals("text/plain; charset=utf-8", client.get("/api/own").headers[HttpHeaders.ContentType])
  }

  @Test
  fun `event stream`() = app {
    val stream = client.get("/api/sse")
    assertEquals("text/event-stream; charset=utf-8", stream.headers[HttpHeaders.ContentType])
    // The stream's Cache-Control replaces the common no-store.
    assertEquals("private, no-store", stream.headers[HttpHeaders.CacheControl])
    assertEquals("no", stream.headers["X-Accel-Buffering"])
    // Every stream opens with an ": open" comment, and each event ends with a blank line.
    assertEquals(": open\n\nid: 7\nevent: e\ndata: {\"a\":1}\n\nevent: f\ndata: [1,2]\n\n: ping\n\n", stream.bodyAsText())
  }

  @Test
  fun `stream of a Flow pings in quiet windows and ends with the flow`() = app {
    val body = client.get("/api/flow").bodyAsText()
    assertTrue(Regex(": open\n\nevent: n\ndata: 1\n\n(: ping\n\n)+event: n\ndata: 2\n\n").matches(body), body)
  }

  @Test
  fun `client gone`() {
    // A cancellation is treated as abandoned only when its cause is ConnectionClosedException.
    assertTrue(abandoned(CancellationException("closed").apply { initCause(ConnectionClosedException()) }))
    assertFalse(abandoned(CancellationException("other")))
    // Given an already cancelled Job, both send and ping throw IOException "Client disconnected".
    val sse = Sse(ByteArrayOutputStream(), mapper, Job().apply { cancel() })
    assertEquals("Client disconnected", assertFailsWith<IOException> { sse.send("e", 1) }.message)
    assertFailsWith<IOException> { sse.ping() }
  }

  @Test
  fun `request values`() = app {
    val who = client.get("/api/who/a%20b?q=1&name=") { header("X-Id", "7") }
    // The path comes back decoded, %20 as a space.
    assertEquals("/api/who/a b|1||7|null", who.bodyAsText())
  }
}
