/*
 * Receives incoming SMS broadcasts, joins the parts of a multipart message into one body, and
 * parses it with an SmsParser built from the SMS config in the secure store. Each parse result
 * becomes a SongRequest with category SONG, DONATION or IGNORED and is added to the queue
 * repository. A notification follows only for saved requests and donations. The work runs in the
 * app's coroutine scope behind goAsync and is bounded by a timeout.
 */
package com.beldara.lm.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import com.beldara.lm.App
import com.beldara.lm.notify.Notifier
import com.beldara.lm.queue.SongRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered here is dropped, so getMessagesFromIntent only ever sees
        // SMS_RECEIVED intents.
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        if (messages.isEmpty()) return

        // Only the first part's sender and timestamp are used for the whole joined message.
        val from = messages.first().originatingAddress
        val timestamp = messages.first().timestampMillis
        // 멀티파트 SMS는 body를 이어붙여야 원문이 보존됨
        val body = messages.joinToString(separator = "") { it.messageBody.orEmpty() }

        val app = App.get(context)
        // goAsync keeps the broadcast alive after onReceive returns. The finally block calls
        // finish once whether the work succeeds, times out or throws.
        val pending = goAsync()
        app.appScope.launch {
            try {
                // If the block runs longer than TIMEOUT_MS it is cancelled and returns null, and
                // nothing is logged for that case.
                withTimeoutOrNull(TIMEOUT_MS) {
                    // The config is reloaded on the IO dispatcher for every message, so parsing
                    // always uses the current stored settings.
                    val cfg = withContext(Dispatchers.IO) { app.secureStore.loadSmsConfig() }
                    when (val parsed = SmsParser(cfg).parse(from, body)) {
                        // 신청곡, 후원, 무시 항목 모두 저장 (알림은 신청곡과 후원만)
                        is SmsParser.Result.Request -> {
                            val item = SongRequest(
                                rawText = parsed.rawText,
                                phoneNumber = parsed.phoneNumber,
                                smsTimestamp = timestamp,
                                category = SongRequest.Category.SONG
                            )
                            // add returns false when the item is not stored, which the log reports
                            // as a duplicate. The notification fires only when it returns true.
                            val saved = app.queueRepository.add(item)
                            Log.d(
                                TAG,
                                "수신 ${if (saved) "저장" else "중복무시"}: reason=${item.ignoredReason ?: "REQUEST"} text='${item.rawText}' " +
                                    "from=${item.phoneNumber ?: "번호없음"}"
                            )
                            if (saved) Notifier.notifyNewRequest(context, "새 신청곡", "${item.rawText}  ·  ${PhoneNumber.pretty(item.phoneNumber)}")
                        }
                        is SmsParser.Result.Donation -> {
                            // Donations keep the whole trimmed body as rawText, with the amount
                            // and sender name taken from the parser.
                            val item = SongRequest(
                                rawText = body.trim(),
                                phoneNumber = parsed.phoneNumber,
                                smsTimestamp = timestamp,
                                category = SongRequest.Category.DONATION,
                                donationAmount = parsed.amount,
                                senderName = parsed.senderName
                            )
                            val saved = app.queueRepository.add(item)
                            Log.d(TAG, "수신 ${if (saved) "저장" else "중복무시"}: reason=${item.ignoredReason ?: "REQUEST"} text='${item.rawText}' from=${item.phoneNumber ?: "번호없음"}")
                            if (saved) Notifier.notifyNewRequest(
                                context,
                                "새 후원",
                                "${item.senderName ?: "익명"}  ·  ${"%,d".format(item.donationAmount)}원"
                            )
                        }
                        is SmsParser.Result.Ignored -> {
                            // The Ignored result carries only a reason, so the sender number is
                            // normalized here from the raw address.
                            val item = SongRequest(
                                rawText = body.trim(),
                                phoneNumber = PhoneNumber.normalize(from),
                                smsTimestamp = timestamp,
                                category = SongRequest.Category.IGNORED,
                                ignoredReason = parsed.reason.name
                            )
                            val saved = app.queueRepository.add(item)
                            Log.d(TAG, "수신 ${if (saved) "저장" else "중복무시"}: reason=${item.ignoredReason ?: "REQUEST"} text='${item.rawText}' from=${item.phoneNumber ?: "번호없음"}")
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors are logged and swallowed so that the finally block still finishes the
                // pending broadcast.
                Log.e(TAG, "수신 처리 오류", e)
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        const val TAG = "SmsReceiver"
        /**
         * Upper bound in milliseconds for loading the config, parsing and saving one message.
         */
        const val TIMEOUT_MS = 8_000L
    }
}
