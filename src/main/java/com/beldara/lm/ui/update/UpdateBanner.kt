/*
 * Shows the app-update prompt for whatever state an UpdateManager publishes: nothing when idle, a
 * card the user can dismiss for optional updates, and a dialog that cannot be dismissed when the
 * update is forced. UpdateUi collects the manager's state and sends each Available, Downloading or
 * Failed state to Banner or ForceDialog. It passes callbacks that either launch downloadAndInstall
 * on a composition-scoped coroutine or call dismiss. While downloading, both views disable their
 * update button and get empty callbacks, so this UI cannot start a second download.
 */
package com.beldara.lm.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldara.lm.R
import com.beldara.lm.update.UpdateManager
import kotlinx.coroutines.launch

@Composable
fun UpdateUi(manager: UpdateManager) {
    // Collection pauses while the lifecycle is below started. Until the first emission the state
    // is Idle, so nothing is drawn.
    val state by manager.state.collectAsStateWithLifecycle(initialValue = UpdateManager.State.Idle)
    // The scope is cancelled when UpdateUi leaves composition, and a download launched from it is
    // cancelled with it.
    val scope = rememberCoroutineScope()

    when (val s = state) {
        is UpdateManager.State.Idle -> Unit

        is UpdateManager.State.Available -> {
            // The force flag alone chooses the view: forced updates get the dialog, which has no
            // dismiss callback at all.
            if (s.force) {
                ForceDialog(
                    notes = s.info.releaseNotes,
                    downloading = false, error = null,
                    onUpdate = { scope.launch { manager.downloadAndInstall() } },
                )
            } else {
                Banner(
                    notes = s.info.releaseNotes,
                    onUpdate = { scope.launch { manager.downloadAndInstall() } },
                    onDismiss = { manager.dismiss() },
                )
            }
        }

        is UpdateManager.State.Downloading -> {
            // During a download the callbacks are empty. The banner also hides its Later button,
            // so its empty onDismiss can never be reached.
            if (s.force) {
                ForceDialog(
                    notes = s.info.releaseNotes,
                    downloading = true, error = null,
                    onUpdate = {},
                )
            } else {
                Banner(
                    notes = s.info.releaseNotes,
                    downloading = true,
                    onUpdate = {},
                    onDismiss = {},
                )
            }
        }

        is UpdateManager.State.Failed -> {
            // The forced dialog keeps the release notes and shows the failure reason beneath them,
            // with the button relabelled as retry.
            if (s.force) {
                ForceDialog(
                    notes = s.info.releaseNotes,
                    downloading = false, error = s.reason,
                    onUpdate = { scope.launch { manager.downloadAndInstall() } },
                )
            } else {
                // The banner has a single text slot, so the failure reason replaces the release
                // notes. isError switches the card to error colours, a failure title and a retry
                // label.
                Banner(
                    notes = s.reason,
                    isError = true,
                    onUpdate = { scope.launch { manager.downloadAndInstall() } },
                    onDismiss = { manager.dismiss() },
                )
            }
        }

        else -> Unit
    }
}

/**
 * Card used for optional updates. It is also reused to show failures, in which case notes holds
 * the error reason.
 */
@Composable
private fun Banner(
    notes: String?,
    downloading: Boolean = false,
    isError: Boolean = false,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isError) MaterialTheme.colorScheme.errorContainer
            else MaterialTheme.colorScheme.primaryContainer,
        ),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            val title = if (isError) stringResource(R.string.update_failed)
            else stringResource(R.string.update_available_title)
            Text(text = title, style = MaterialTheme.typography.titleSmall)
            // Null or blank notes skip both the spacer and the text, so the title is followed
            // directly by the 8dp gap before the buttons.
            if (!notes.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(text = notes, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Label priority is downloading, then error, then normal: a banner that is
                // downloading and also marked as an error shows the downloading label.
                Button(onClick = onUpdate, enabled = !downloading) {
                    Text(
                        if (downloading) stringResource(R.string.update_downloading)
                        else if (isError) stringResource(R.string.update_retry)
                        else stringResource(R.string.update_now),
                    )
                }
                // Hiding Later during a download keeps the user from dismissing while a download
                // is in progress.
                if (!downloading) {
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(R.string.update_later))
                    }
                }
            }
        }
    }
}

@Composable
private fun ForceDialog(
    notes: String?,
    downloading: Boolean,
    error: String?,
    onUpdate: () -> Unit,
) {
    // The empty onDismissRequest means back presses and taps outside do nothing. The dialog stays
    // until the manager's state changes.
    AlertDialog(
        onDismissRequest = {},
        title = { Text(stringResource(R.string.update_required_title)) },
        text = {
            Column {
                if (!notes.isNullOrBlank()) {
                    Text(text = notes, style = MaterialTheme.typography.bodySmall)
                }
                // The error text is shown whenever a reason is present, even when there are no
                // notes above it.
                if (error != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (downloading) {
                    Spacer(Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.height(20.dp).padding(end = 8.dp))
                        Text(stringResource(R.string.update_downloading))
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = onUpdate, enabled = !downloading) {
                // Retry replaces the normal label only when an error is shown. While downloading,
                // the button stays disabled.
                Text(
                    if (error != null) stringResource(R.string.update_retry)
                    else stringResource(R.string.update_now),
                )
            }
        },
    )
}
