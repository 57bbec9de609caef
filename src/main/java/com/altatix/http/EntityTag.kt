package com.altatix.http

import java.security.MessageDigest
import java.util.HexFormat

/**
 * Entity tags for conditional requests. The tag is the quoted hex of the first 16 bytes of SHA-256 over
 * the content.
 */
internal object EntityTag {
  /** Size threshold in bytes (32 KiB). */
  const val FROM_BYTES = 32 * 1024

  /**
   * Keeps 16 of the 32 digest bytes, so a tag is 32 lowercase hex characters inside double quotes.
   */
  fun of(bytes: ByteArray): String = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes), 0, 16) + "\""

  /** True if the `If-None-Match` header value (possibly `*` or comma-separated) covers [tag]. */
  fun matches(
    ifNoneMatch: String,
    tag: String,
  ): Boolean {
    val tags = ifNoneMatch.split(',').map { it.trim() }
    // Dropping "W/" lets a weak tag match the strong one; "*" matches any tag.
    return tags.any { it == "*" || it.removePrefix("W/") == tag }
  }
}
