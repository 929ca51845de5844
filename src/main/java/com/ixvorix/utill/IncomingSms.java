package com.ixvorix.utill;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives the phone's SMS and hands its text to VerifyOtp, which listens for the "SMS_INTENT"
 * broadcast and reads the OTP from the extra "message".
 */
public class IncomingSms extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder body = new StringBuilder();
        for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            body.append(part.getMessageBody());
        }
        context.sendBroadcast(new Intent("SMS_INTENT").putExtra("message", body.toString()));
    }
}
