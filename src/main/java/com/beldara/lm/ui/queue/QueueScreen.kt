package com.beldara.lm.ui.queue

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.beldara.lm.App
import com.beldara.lm.R
import com.beldara.lm.ui.update.UpdateUi
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun QueueScreen(onSessionExpired: () -> Unit) {
  val context = LocalContext.current
  val app = App.get(context)
  val repo = app.queueRepository
  val scope = rememberCoroutineScope()
  var tab by rememberSaveable { mutableStateOf(QueueTab.SONG) }
  val requests by repo.requests.collectAsStateWithLifecycle(emptyList())
  val donations by repo.donations.collectAsStateWithLifecycle(emptyList())
  val ignored by repo.ignored.collectAsStateWithLifecycle(emptyList())
  val unread by repo.unreadCount.collectAsStateWithLifecycle(0)
  val timeFmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.KOREA) }

  LaunchedEffect(Unit, block = UpdateCheck(app.updateManager))

  // RECEIVE_SMS decides the banner; POST_NOTIFICATIONS is asked along with it on API 33 and up.
  val permissions = remember {
    if (Build.VERSION.SDK_INT >= 33) {
      arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS)
    } else {
      arrayOf(Manifest.permission.RECEIVE_SMS)
    }
  }
  var smsGranted by remember { mutableStateOf(smsGranted(context)) }
  val launcher =
    rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
      smsGranted = smsGranted(context)
    }
  val requestPermission = remember(launcher) { PermissionRequest(launcher, permissions) }
  val lifecycleOwner = LocalLifecycleOwner.current
  DisposableEffect(lifecycleOwner) {
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) smsGranted = smsGranted(context)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    LifecycleObserverDisposable(lifecycleOwner, observer)
  }
  LaunchedEffect(Unit) { if (!smsGranted) requestPermission() }

  Column(modifier = Modifier.fillMaxSize()) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge)
      Spacer(Modifier.weight(1f))
      TextButton(onClick = { scope.launch(block = SampleSmsAdder(repo)) }) {
        Text(stringResource(R.string.queue_sample))
      }
      TextButton(onClick = onSessionExpired) { Text(stringResource(R.string.queue_logout)) }
    }
    Column(modifier = Modifier.padding(horizontal = 12.dp)) {
      UpdateUi(app.updateManager)
      if (!smsGranted) {
        Text(stringResource(R.string.queue_permission_needed), color = MaterialTheme.colorScheme.error)
        Row {
          TextButton(onClick = requestPermission) { Text(stringResource(R.string.queue_permission_request)) }
          TextButton(onClick = OpenAppSettings(context)) { Text(stringResource(R.string.queue_open_settings)) }
        }
      }
    }
    TabRow(selectedTabIndex = tab.ordinal) {
      QueueTab.entries.forEach { t ->
        val label = when (t) {
          QueueTab.SONG -> stringResource(R.string.queue_tab_song)
          QueueTab.DONATION -> stringResource(R.string.queue_tab_donation)
          QueueTab.IGNORED -> stringResource(R.string.queue_tab_ignored)
        }
        Tab(
          selected = t == tab,
          onClick = { tab = t },
          text = { Text(if (t == QueueTab.SONG && unread > 0) "$label ($unread)" else label) },
        )
      }
    }
    if (tab == QueueTab.DONATION && donations.isNotEmpty()) {
      TextButton(onClick = { scope.launch { repo.markAllRead() } }) {
        Text(stringResource(R.string.queue_mark_read))
      }
    }
    val items = when (tab) {
      QueueTab.SONG -> requests
      QueueTab.DONATION -> donations
      QueueTab.IGNORED -> ignored
    }
    if (items.isEmpty()) {
      Text(stringResource(R.string.queue_empty), modifier = Modifier.padding(16.dp))
    }
    val content = RequestItemContent(items, timeFmt, context)
    LazyColumn(modifier = Modifier.weight(1f)) {
      items(
        count = items.size,
        key = ItemKeyAt(ClientUuidKey, items),
        contentType = ItemContentTypeAt(NullContentType, items),
        itemContent = { index -> content.invoke(this, index) },
      )
    }
  }
}

private fun smsGranted(context: Context): Boolean =
  ContextCompat.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) ==
    PackageManager.PERMISSION_GRANTED
