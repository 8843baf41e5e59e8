/*
 * The dialog MainActivity shows while a runtime permission is missing. As long as the system can
 * still ask, it explains why the app needs the permissions and asks again; once asking no longer
 * helps, it says so and opens the app's system settings instead.
 */
package com.alvodex.ojtranslator.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.alvodex.ojtranslator.R

@Composable
fun PermissionDialog(
    permanentlyDenied: Boolean,
    onGrant: () -> Unit,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.permission_title)) },
        text = {
            Text(
                stringResource(
                    if (permanentlyDenied) R.string.permission_denied_message else R.string.permission_rationale
                )
            )
        },
        confirmButton = {
            if (permanentlyDenied) {
                TextButton(onClick = onOpenSettings) { Text(stringResource(R.string.permission_button_settings)) }
            } else {
                TextButton(onClick = onGrant) { Text(stringResource(R.string.permission_button_grant)) }
            }
        },
    )
}
