/*
 * Steps of the update flow as shown to the user, each carrying the data that step needs to render.
 */
package com.alvodex.ojtranslator.core.update

import java.io.File

sealed class UpdateUiState {
    object Idle : UpdateUiState()
    object Checking : UpdateUiState()
    data class Available(val info: UpdateInfo) : UpdateUiState()
    data class Downloading(val info: UpdateInfo, val progress: Float) : UpdateUiState()
    data class ReadyToInstall(val info: UpdateInfo, val apkFile: File) : UpdateUiState()
    data class Error(val message: String) : UpdateUiState()
}
