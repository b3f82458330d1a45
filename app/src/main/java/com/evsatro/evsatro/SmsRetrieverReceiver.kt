/*
 * Receives SMS Retriever broadcasts and turns each one into a callback on the optional
 * SmsListener. A successful broadcast has its message text scanned for the first six consecutive
 * digits, which go to onCodeReceived. A timeout goes to onSmsTimeout. Any other status code, or
 * any other action, is ignored.
 */
package com.evsatro.evsatro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.util.regex.Pattern

class SmsRetrieverReceiver @JvmOverloads constructor(
    private val listener: SmsListener? = null
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras
            val status = extras!![SmsRetriever.EXTRA_STATUS] as Status

            when (status.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    // Get SMS message contents
                    val message = extras[SmsRetriever.EXTRA_SMS_MESSAGE] as String
                    // Extract the six-digit one-time code from the message
                    var result = ""

                    // find() returns the first six-digit run anywhere in the text. For "Code
                    // 1234567", result is "123456". With no match, an empty string is still passed
                    // to the listener.
                    val pattern = Pattern.compile("(\\d{6})")
                    val matcher = pattern.matcher(message)
                    if (matcher.find()) {
                        result = matcher.group(1)
                    }
                    listener?.onCodeReceived(result)
                }
                CommonStatusCodes.TIMEOUT ->
                    // Waiting for SMS timed out
                    listener?.onSmsTimeout()
            }

        }
    }

    interface SmsListener {
        fun onCodeReceived(code: String)
        fun onSmsTimeout()
    }
}
