package ralbenor.com.au.ralbenor.util

import java.security.MessageDigest

fun String.isWebUrl(): Boolean = startsWith("http://", ignoreCase = true) || startsWith("https://", ignoreCase = true)

/** The SHA-256 digest of the text's UTF-8 bytes, in lower-case hex. */
fun String.hash(): String =
    MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
