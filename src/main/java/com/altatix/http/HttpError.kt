package com.altatix.http

/** Error that maps to a specific HTTP status. */
class HttpError(
  val status: Int,
  override val message: String,
) : RuntimeException(message)
