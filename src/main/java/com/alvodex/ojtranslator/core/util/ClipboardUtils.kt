/*
 * Puts text on the system clipboard and confirms it with a short toast.
 */
package com.alvodex.ojtranslator.core.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

object ClipboardUtils {

    /** Kopiert [text] unter [label] in die Zwischenablage und zeigt [successMessage] an. */
    fun copyToClipboard(context: Context, label: String, text: String, successMessage: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(context, successMessage, Toast.LENGTH_SHORT).show()
    }
}
