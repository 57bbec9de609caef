package com.altatix.http

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.decodeURLPart
import io.ktor.http.content.OutgoingContent
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.application.install
import io.ktor.server.http.HttpRequestLifecycle
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.plugins.statuspages.StatusPagesConfig
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondOutputStream
import io.ktor.util.AttributeKey
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ConnectionClosedException
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode
import tools.jackson.databind.ObjectMapper
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.DurationUnit
import kotlin.time.toDuration

const val SSE_IDLE_MS: Long = 15_000

private val JsonMapperKey = AttributeKey<ObjectMapper>("local-http-json")

private val ApplicationCall.mapper: ObjectMapper get() = application.attributes[JsonMapperKey]

/**
 * Percent-decoded, so "/a%20b" becomes "/a b" in prefix checks and logs.
 */
val ApplicationCall.path: String get() = request.path().decodeURLPart()

/**
 * A missing parameter and an empty one both give "".
 */
fun ApplicationCall.query(name: String): String = request.queryParameters[name] ?: ""

fun ApplicationCall.header(name: String): String? = request.headers[name]

fun Application.localHttp(
  port: Int,
  mapper: ObjectMapper,
  extraOrigins: Set<String> = emptySet(),
  refusals: StatusPagesConfig.() -> Unit = {},
  fallback: suspend (ApplicationCall) -> Unit = { throw HttpError(404, "Not found") },
) {
  // Read by the mapper property; calls on an application set up without localHttp fail there.
  attributes.put(JsonMapperKey, mapper)

  // Cancel the call's coroutine when the client closes the connection.
  install(HttpRequestLifecycle) { cancelCallOnClose = true }
  // A call cancelled because its client went away ends quietly; any other
  // cancellation propagates.
  intercept(ApplicationCallPipeline.Setup) {
    try {
      proceed()
    } catch (e: CancellationException) {
      if (!abandoned(e)) throw e
    }
  }

  val defaults = setOf("http://127.0.0.1:$port", "http://localhost:$port")
  val origins = defaults + extraOrigins
  // Accepted Host headers: the local addresses plus the hosts of the extra origins.
  val hosts = setOf("127.0.0.1:$port", "localhost:$port") +
    extraOrigins.map { it.substringAfter("://") }

  val refused = ConcurrentHashMap.newKeySet<String>()
  install(createApplicationPlugin("LocalRequests") {
    onCallRespond { call, body ->
      // 404 and 405 responses get no cache header.
      val code = body as? HttpStatusCode ?: (body as? OutgoingContent)?.status
      if (code == HttpStatusCode.NotFound || code == HttpStatusCode.MethodNotAllowed) {
        return@onCallRespond
      }
      // Only set Cache-Control when the handler has not set one.
      if (!call.response.headers.contains(HttpHeaders.CacheControl)) {
        call.response.header(HttpHeaders.CacheControl, "no-store")
      }
    }
    onCall { call ->
      call.response.header("X-Content-Type-Options", "nosniff")
      // Requests without a Host header pass.
      call.request.headers[HttpHeaders.Host]?.let { host ->
        if (host !in hosts) throw HttpError(403, "Host rejected")
      }
      // Only /api/ requests that carry an unknown Origin are refused.
      val origin = call.request.headers[HttpHeaders.Origin]
      if (call.path.trimStart('/').startsWith("api/") && origin != null && origin !in origins) {
        // add returns true only for an origin not yet seen; the set is concurrent because calls
        // run in parallel.
        if (refused.add(origin)) {
          // Logged once per origin.
          call.application.environment.log.warn(
            "Refused requests from a page at $origin: this server answers only ${origins.sorted().joinToString()}",
          )
        }
        throw HttpError(403, "Origin rejected")
      }
    }
  })

  install(StatusPages) {
    // Once the response has started, no second response can be sent.
    exception<HttpError> { call, e -> if (!call.response.isCommitted) call.text(e.status, e.message) }
    refusals()
    exception<Exception> { call, e ->
      // Cancellations propagate.
      if (e is CancellationException) throw e
      // I/O failures are usually a closed connection and are not reported.
      if (e !is java.io.IOException) {
        // The message is logged, cut to 300 characters; the body stays generic.
        System.err.println(
          "Request failed: ${call.request.httpMethod.value} ${call.path}: ${e::class.simpleName}: ${e.message?.take(300)}",
        )
        if (!call.response.isCommitted) call.text(500, "Request failed")
      }
    }
    status(HttpStatusCode.NotFound, HttpStatusCode.MethodNotAllowed) { call, status ->
      // Unknown /api/ paths answer with a plain-text status; other paths go to the fallback.
      if (call.path.trimStart('/').startsWith("api/")) {
        val message = if (status == HttpStatusCode.MethodNotAllowed) "Method not allowed" else "Not found"
        call.text(status.value, message)
      } else {
        try {
          fallback(call)
        } catch (e: HttpError) {
          call.text(e.status, e.message)
        }
      }
    }
  }
}

// True when the cancellation's cause chain (at most 8 levels) contains a closed
// connection.
fun abandoned(cancellation: CancellationException): Boolean =
  generateSequence<Throwable>(cancellation) { it.cause?.takeIf { c -> c !== it } }
    .take(8)
    .any { it is ConnectionClosedException }

suspend fun ApplicationCall.body(limit: Int = 512_000): JsonNode {
  val channel = receive<ByteReadChannel>()
  val body = ByteArrayOutputStream()
  val buf = ByteArray(minOf(8192, limit + 1))
  while (true) {
    // Never asks for more than one byte past the limit, so an oversized body is detected after at
    // most limit + 1 bytes: with limit 512_000, the 512_001st byte triggers 413 and nothing
    // further is read.
    val n = channel.readAvailable(buf, 0, minOf(buf.size, limit + 1 - body.size()))
    if (n == -1) break
    body.write(buf, 0, n)
    if (body.size() > limit) throw HttpError(413, "Request too large")
  }
  try {
    // An empty or blank body yields a missing node or null, both answered as 400; parser errors
    // are mapped to the same 400 below.
    return mapper.readTree(body.toByteArray())?.takeIf { !it.isMissingNode } ?: throw HttpError(400, "Invalid JSON")
  } catch (_: Exception) {
    throw HttpError(400, "Invalid JSON")
  }
}

suspend fun <T> ApplicationCall.body(type: Class<T>, limit: Int = 512_000): T {
  val tree = body(limit)
  try {
    return mapper.treeToValue(tree, type) ?: throw HttpError(400, "Invalid request")
  } catch (e: HttpError) {
    throw e
  } catch (e: Exception) {
    // Only the first line, at most 200 characters, of the mapping error reaches the client.
    val first = e.message?.lineSequence()?.firstOrNull()?.take(200)
    throw HttpError(400, "Invalid request: $first")
  }
}

suspend fun ApplicationCall.json(value: Any?, status: Int = 200) {
  val bytes = mapper.writeValueAsBytes(value)
  // Small bodies get an ETag only when the client offers one to compare.
  if (status == 200 && request.httpMethod == HttpMethod.Get) {
    val known = request.headers[HttpHeaders.IfNoneMatch]
    // An ETag is computed when the client sent If-None-Match or the body is at least
    // EntityTag.FROM_BYTES; only GET with status 200 qualifies.
    if (known != null || bytes.size >= EntityTag.FROM_BYTES) {
      val tag = EntityTag.of(bytes)
      response.header(HttpHeaders.ETag, tag)
      if (known != null && EntityTag.matches(known, tag)) {
        respond(HttpStatusCode.NotModified)
        return
      }
    }
  }
  bytes(status, "application/json; charset=utf-8", bytes)
}

suspend fun ApplicationCall.text(status: Int, message: String) {
  bytes(status, "text/plain; charset=utf-8", message.toByteArray(Charsets.UTF_8))
}

suspend fun ApplicationCall.bytes(status: Int, contentType: String, bytes: ByteArray) {
  respondBytes(bytes, ContentType.parse(contentType), HttpStatusCode.fromValue(status))
}

suspend fun ApplicationCall.sse(block: suspend Sse.() -> Unit) {
  response.header(HttpHeaders.CacheControl, "private, no-store")
  // Asks proxies that honour this header to forward events without buffering.
  response.header("X-Accel-Buffering", "no")
  val json = mapper
  respondOutputStream(ContentType.parse("text/event-stream; charset=utf-8")) {
    // The output stream blocks on write, so events are written on the IO dispatcher.
    withContext(Dispatchers.IO) {
      val sse = Sse(this@respondOutputStream, json, currentCoroutineContext())
      sse.open()
      block(sse)
    }
  }
}

// Sends each event of the flow and pings whenever nothing was written for idleMs.
suspend fun <T> ApplicationCall.sse(
  events: Flow<T>,
  idleMs: Long = SSE_IDLE_MS,
  send: Sse.(T) -> Unit,
) = sse {
  // Shared between the collector and the ping loop, which may run on different threads.
  val lastWrite = AtomicLong(System.nanoTime())
  coroutineScope {
    val quiet = launch {
      while (true) {
        // Sleeps only for the time left in the idle window: with idleMs 15_000 and a write 4_000
        // ms ago, it waits 11_000 ms. A negative remainder does not wait.
        delay((idleMs - (System.nanoTime() - lastWrite.get()) / 1_000_000).toDuration(DurationUnit.MILLISECONDS))
        // Rechecked after waking, since an event may have been written during the sleep; a ping
        // goes out only after a full quiet window.
        if ((System.nanoTime() - lastWrite.get()) / 1_000_000 >= idleMs) {
          ping()
          lastWrite.set(System.nanoTime())
        }
      }
    }
    events.collect {
      send(it)
      lastWrite.set(System.nanoTime())
    }
    // Without this the endless ping loop would keep coroutineScope from returning after the flow
    // ends.
    quiet.cancel()
  }
}
