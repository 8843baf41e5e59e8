/*
 * Stand-in for ML Kit's on-device translator interface (the registries serve no ML Kit
 * translate), with the members OfflineTranslationManager calls.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions
import java.io.Closeable

interface Translator : Closeable {
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void>
    fun translate(text: String): Task<String>
    override fun close()
}
