/*
 * Downloads a file over HTTPS into a temporary sibling file while hashing it with SHA-256. The
 * file is moved to the destination only when the hash matches the expected value. All failures
 * come back as DownloadResult values rather than being thrown. The input stream comes either from
 * the injected provider or from openHttpStream, whose stream disconnects its connection when
 * closed. All of the work runs on the IO dispatcher.
 */
package com.alvodex.ojtranslator.core.update

import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * When set, the provider replaces the HTTP request and returns the stream together with its total
 * length. A length of zero or less turns off intermediate progress reports.
 */
class DefaultApkDownloader(
    private val inputStreamProvider: ((String) -> Pair<InputStream, Long>)? = null
) : ApkDownloader {

    override suspend fun downloadApk(
        url: String,
        expectedSha256: String,
        destinationFile: File,
        onProgress: ((Float) -> Unit)?
    ): DownloadResult = withContext(Dispatchers.IO) {
        // The scheme is checked before any file or network work, so a non-HTTPS url leaves the
        // destination untouched.
        if (!url.startsWith("https://", ignoreCase = true)) {
            return@withContext DownloadResult.Error("Sicherheitsfehler: Unsicheres Protokoll. Downloads sind ausschliesslich über HTTPS gestattet.")
        }
        val cleanExpectedSha = expectedSha256.trim()
        // The expected hash is trimmed first, so surrounding whitespace still matches, and a blank
        // value is refused before anything is downloaded.
        if (cleanExpectedSha.isBlank()) {
            return@withContext DownloadResult.Error("Sicherheitsfehler: Fehlende oder leere SHA-256 Prüfsumme. Installation abgelehnt.")
        }
        // Writing to a .tmp file beside the destination means a partial or unverified download
        // never replaces the destination file.
        val tempFile = File(destinationFile.parentFile, destinationFile.name + ".tmp")
        try {
            destinationFile.parentFile?.mkdirs()
            val (inputStream, totalBytes) = inputStreamProvider?.invoke(url) ?: openHttpStream(url)
            val digest = MessageDigest.getInstance("SHA-256")
            var bytesCopied = 0L
            val buffer = ByteArray(8192)
            inputStream.use { input ->
                FileOutputStream(tempFile).use { output ->
                    var bytesRead = input.read(buffer)
                    while (bytesRead != -1) {
                        output.write(buffer, 0, bytesRead)
                        digest.update(buffer, 0, bytesRead)
                        bytesCopied += bytesRead
                        if (totalBytes > 0) {
                            // For example, 4096 bytes copied of 8192 gives 0.5. coerceIn caps the
                            // value at 1 if more bytes arrive than were announced.
                            val progress = (bytesCopied.toFloat() / totalBytes).coerceIn(0f, 1f)
                            onProgress?.invoke(progress)
                        }
                        bytesRead = input.read(buffer)
                    }
                    output.flush()
                }
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters that are compared
            // case-insensitively with the expected value.
            val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actualSha256.equals(cleanExpectedSha, ignoreCase = true)) {
                tempFile.delete()
                return@withContext DownloadResult.ChecksumMismatch(
                    cleanExpectedSha.lowercase(),
                    actualSha256.lowercase()
                )
            }
            if (destinationFile.exists()) {
                destinationFile.delete()
            }
            // If the rename fails, for example across file systems, the temp file is copied over
            // the destination and then removed.
            if (!tempFile.renameTo(destinationFile)) {
                tempFile.copyTo(destinationFile, overwrite = true)
                tempFile.delete()
            }
            // A final 1.0 is reported even when the length was unknown and no progress was sent
            // earlier.
            onProgress?.invoke(1f)
            DownloadResult.Success(destinationFile)
        } catch (e: Exception) {
            if (tempFile.exists()) {
                tempFile.delete()
            }
            DownloadResult.Error("Download fehlgeschlagen: ${e.message}", e)
        }
    }

    private fun openHttpStream(urlString: String): Pair<InputStream, Long> {
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.setRequestProperty("User-Agent", "OJ_Translator/Android")
        try {
            val code = conn.responseCode
            // A status outside 200 to 299 throws, and downloadApk turns that exception into an
            // Error result.
            if (code !in 200..299) {
                conn.disconnect()
                throw IllegalStateException("HTTP error $code from $urlString")
            }
            // contentLengthLong is -1 when the server sends no length, which turns off
            // intermediate progress in downloadApk.
            val contentLength = conn.contentLengthLong
            // Closing the stream also disconnects the connection
            val wrappedStream = object : FilterInputStream(conn.inputStream) {
                // The disconnect sits in a finally block, so the connection is released even if
                // closing the stream throws.
                override fun close() {
                    try {
                        super.close()
                    } finally {
                        conn.disconnect()
                    }
                }
            }
            return wrappedStream to contentLength
        } catch (e: Exception) {
            conn.disconnect()
            throw e
        }
    }
}
