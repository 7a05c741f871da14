/*
 * Opens the system details screen for this app, addressed by a package URI built from the
 * context's package name.
 */
package com.beldara.lm.ui.queue

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal class OpenAppSettings(
  private val context: Context,
) : () -> Unit {
  override fun invoke() {
    val intent =
      Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null),
      )
    // Required when the context is not an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    context.startActivity(intent)
  }
}
