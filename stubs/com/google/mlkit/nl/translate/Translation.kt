/*
 * Stand-in for ML Kit's translator factory (the registries serve no ML Kit translate). No
 * translation model can be had, so its translator returns the text marked with the pair it was
 * asked for, e.g. "[de→en] hallo welt", after fetching both languages' models from the stand-in
 * model manager.
 */
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = object : Translator {
        override fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> {
            val manager = RemoteModelManager.getInstance()
            listOf(options.sourceLanguage, options.targetLanguage).forEach {
                manager.download(TranslateRemoteModel.Builder(it).build(), conditions)
            }
            return Tasks.forResult(null)
        }

        override fun translate(text: String): Task<String> =
            Tasks.forResult("[${options.sourceLanguage}→${options.targetLanguage}] $text")

        override fun close() {}
    }
}
