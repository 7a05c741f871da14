/*
 * Opens the phone dialer prefilled with a number; RequestItemContent passes one to each card as
 * onCall.
 */
package com.beldara.lm.ui.queue

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class DialPhoneNumber(
  private val context: Context,
) : (String) -> Unit {
  override fun invoke(number: String) {
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
    context.startActivity(intent)
  }
}
