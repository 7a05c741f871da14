package com.beldara.lm.ui.queue

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.beldara.lm.App
import com.beldara.lm.R
import com.beldara.lm.queue.SongRequest
import com.beldara.lm.sms.PhoneNumber
import kotlinx.coroutines.launch

/** One queue row: the current status shows as the one disabled status button. */
@Composable
internal fun RequestCard(
  req: SongRequest,
  time: String,
  onCall: (String) -> Unit,
) {
  val repo = App.get(LocalContext.current).queueRepository
  val scope = rememberCoroutineScope()
  Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
    Column(modifier = Modifier.padding(12.dp)) {
      Text(req.rawText, style = MaterialTheme.typography.titleMedium)
      Text("$time · ${PhoneNumber.pretty(req.phoneNumber)}", style = MaterialTheme.typography.bodySmall)
      if (req.category == SongRequest.Category.DONATION) {
        val sender = req.senderName ?: stringResource(R.string.card_anonymous)
        Text(stringResource(R.string.card_donation, sender, req.donationAmount))
      }
      req.ignoredReason?.let { Text(stringResource(R.string.card_ignored, it)) }
      Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
        if (req.phoneNumber != null) {
          TextButton(onClick = PhoneCallAction(onCall, req)) { Text(stringResource(R.string.card_call)) }
        }
        SongRequest.Status.entries.forEach { status ->
          TextButton(
            onClick = { scope.launch { repo.updateStatus(req.clientUuid, status) } },
            enabled = status != req.status,
          ) {
            Text(stringResource(statusLabel(status)))
          }
        }
        TextButton(onClick = { scope.launch { repo.delete(req.clientUuid) } }) {
          Text(stringResource(R.string.card_delete))
        }
      }
    }
  }
}

private fun statusLabel(status: SongRequest.Status): Int = when (status) {
  SongRequest.Status.PENDING -> R.string.status_pending
  SongRequest.Status.CONFIRMED -> R.string.status_confirmed
  SongRequest.Status.DONE -> R.string.status_done
  SongRequest.Status.REMOVED -> R.string.status_removed
  SongRequest.Status.IGNORED -> R.string.status_ignored
}
