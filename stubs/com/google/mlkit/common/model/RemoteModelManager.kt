/*
 * Stand-in for ML Kit's model manager (the registries serve no ML Kit translate). No model can be
 * had here, so a language's model counts as downloaded once download was called for it. Open, so
 * that a caller can hand in its own manager.
 */
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.util.concurrent.ConcurrentHashMap

open class RemoteModelManager protected constructor() {
    open fun isModelDownloaded(model: TranslateRemoteModel): Task<Boolean> =
        Tasks.forResult(model.language in downloaded)

    open fun download(model: TranslateRemoteModel, conditions: DownloadConditions): Task<Void> {
        downloaded += model.language
        return Tasks.forResult(null)
    }

    companion object {
        private val downloaded: MutableSet<String> = ConcurrentHashMap.newKeySet()
        private val instance = RemoteModelManager()

        @JvmStatic
        fun getInstance(): RemoteModelManager = instance
    }
}
