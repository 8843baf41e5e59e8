/*
 * Stand-in for ML Kit's model download conditions (the registries serve no ML Kit translate). The
 * stand-in downloads nothing, so the conditions carry no settings.
 */
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}
