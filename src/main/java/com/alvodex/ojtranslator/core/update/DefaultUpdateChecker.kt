/*
 * Reads a JSON update manifest over HTTPS and turns it into an UpdateCheckResult. checkForUpdate
 * runs on the IO dispatcher and rejects non-HTTPS endpoints. It then fetches the text through the
 * injected fetcher or fetchJson, picks the debug or release fields, and compares versionCode. Only
 * a strictly higher remote code, together with an HTTPS APK URL and a non-blank checksum, gives
 * UpdateAvailable. Network and parse failures become Error.
 */
package com.alvodex.ojtranslator.core.update

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Used for both connect and read, so each phase can wait up to ten seconds before the fetch fails.
 */
private const val MANIFEST_FETCH_TIMEOUT_MS = 10_000

/**
 * Produktionsimplementierung von [UpdateChecker].
 *
 * Lädt das JSON-Manifest von der Endpoint-URL, wählt bei Debug-Builds falls vorhanden
 * die debugApkUrl/debugSha256/debugFileSizeBytes und erzeugt [UpdateInfo] nur bei
 * strikt größerem versionCode als der lokale versionCode.
 */
class DefaultUpdateChecker(
    /**
     * Optionaler Netzwerkabruf. Ist er null oder liefert er null, wird der interne
     * HttpURLConnection-Abruf verwendet.
     */
    private val httpFetcher: (suspend (String) -> String?)? = null,
) : UpdateChecker {

    override suspend fun checkForUpdate(
        endpointUrl: String,
        currentVersionCode: Int,
        isDebug: Boolean,
    ): UpdateCheckResult = withContext(Dispatchers.IO) {
        if (!endpointUrl.startsWith("https://", ignoreCase = true)) {
            return@withContext UpdateCheckResult.Error(
                "Sicherheitsfehler: Update-Prüfung darf ausschliesslich über HTTPS erfolgen.",
            )
        }
        try {
            Log.d("UpdateChecker", "Checking for updates at $endpointUrl (local versionCode=$currentVersionCode, isDebug=$isDebug)...")
            // If the injected fetcher returns null, the built-in HttpURLConnection fetch is used
            // instead.
            val jsonContent = httpFetcher?.invoke(endpointUrl) ?: fetchJson(endpointUrl)
            Log.d("UpdateChecker", "Received manifest: $jsonContent")

            // Text that is not a JSON object throws here, and the catch below reports it as Error.
            val json = JSONObject(jsonContent)

            // A missing or non-numeric versionCode becomes -1, which the check further down
            // rejects.
            val remoteVersionCode = json.optInt("versionCode", -1)
            // "version" takes priority, and "versionName" is read only when "version" is absent.
            val remoteVersionName = json.optString("version", json.optString("versionName", ""))
            val releaseDate = json.optString("releaseDate", "")

            // Debug-Flow: Wenn das Manifest debugApkUrl/debugSha256/debugFileSizeBytes enthält,
            // werden diese verwendet wenn isDebug gesetzt ist. Andernfalls fallback auf Release-Felder.
            val downloadUrl = if (isDebug && json.has("debugApkUrl")) {
                // A present but blank debugApkUrl falls back to apkUrl; a debugApkUrl of ""
                // therefore yields the release URL.
                json.optString("debugApkUrl").takeIf { it.isNotBlank() } ?: json.optString("apkUrl", "")
            } else {
                json.optString("apkUrl", "")
            }
            val sha256 = if (isDebug && json.has("debugSha256")) {
                json.optString("debugSha256").takeIf { it.isNotBlank() } ?: json.optString("sha256", "")
            } else {
                json.optString("sha256", "")
            }
            val fileSizeBytes = if (isDebug && json.has("debugFileSizeBytes")) {
                // Unlike the URL and checksum, the debug size has no release fallback, so a
                // present but non-numeric value gives 0.
                json.optLong("debugFileSizeBytes")
            } else {
                // Lookup order is fileSizeBytes, then sizeBytes, then 0.
                json.optLong("fileSizeBytes", json.optLong("sizeBytes", 0L))
            }

            val releaseNotes = json.optString("releaseNotes", "")

            // Zero and negative codes, including the -1 default, are errors rather than "no
            // update".
            if (remoteVersionCode <= 0) {
                Log.w("UpdateChecker", "Invalid remote versionCode: $remoteVersionCode")
                return@withContext UpdateCheckResult.Error(
                    "Ungültiger Versionscode im Manifest: $remoteVersionCode",
                )
            }

            Log.d("UpdateChecker", "Version compare: remote=$remoteVersionCode vs local=$currentVersionCode (apkUrl=$downloadUrl)")

            // Equal codes count as up to date. With local 42, remote 42 returns NoUpdateAvailable
            // and remote 43 returns an update.
            if (remoteVersionCode > currentVersionCode) {
                // The URL and checksum checks run only when an update is offered, so an up-to-date
                // result never looks at apkUrl or sha256.
                if (!downloadUrl.startsWith("https://", ignoreCase = true)) {
                    return@withContext UpdateCheckResult.Error(
                        "Sicherheitsfehler: APK-Download-URL muss HTTPS verwenden.",
                    )
                }
                if (sha256.isBlank()) {
                    return@withContext UpdateCheckResult.Error(
                        "Sicherheitsfehler: Fehlende SHA-256 Prüfsumme im Manifest.",
                    )
                }
                val updateInfo = UpdateInfo(
                    versionName = remoteVersionName,
                    versionCode = remoteVersionCode,
                    releaseDate = releaseDate,
                    apkUrl = downloadUrl,
                    sha256 = sha256,
                    fileSizeBytes = fileSizeBytes,
                    releaseNotes = releaseNotes,
                )
                Log.i("UpdateChecker", "Update available: $remoteVersionName ($remoteVersionCode) [Debug=$isDebug]")
                UpdateCheckResult.UpdateAvailable(updateInfo)
            } else {
                Log.d("UpdateChecker", "App is up to date.")
                UpdateCheckResult.NoUpdateAvailable
            }
        } catch (e: Exception) {
            Log.e("UpdateChecker", "Update check failed: ${e.message}", e)
            UpdateCheckResult.Error(
                "Fehler beim Prüfen auf Aktualisierungen: ${e.message}",
                cause = e,
            )
        }
    }

    @Throws(IOException::class)
    private fun fetchJson(urlString: String): String {
        val url = URL(urlString)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = MANIFEST_FETCH_TIMEOUT_MS
        conn.readTimeout = MANIFEST_FETCH_TIMEOUT_MS
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "OJ_Translator/Android")

        return try {
            val code = conn.responseCode
            // A non-2xx status throws, so checkForUpdate reports it as Error with the status code
            // in the message.
            if (code !in 200..299) {
                throw IllegalStateException("HTTP error $code from $urlString")
            }
            conn.inputStream.use { stream ->
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }
        } finally {
            // This runs after a successful read and also after any failure, so the connection is
            // always disconnected.
            conn.disconnect()
        }
    }
}
