/*
 * Shows the system prompt for the stored permission names; the launcher's callback later receives
 * a map from each name to whether it was granted.
 */
package com.beldara.lm.ui.queue

import androidx.activity.compose.ManagedActivityResultLauncher

internal class PermissionRequest(
  private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
  private val requestedPermissions: Array<String>,
) : () -> Unit {
  override fun invoke() {
    permissionLauncher.launch(requestedPermissions)
  }
}
