/*
 * Passes incoming SMS bodies to RemoteController while anti-theft is enabled. The message stays
 * hidden from other receivers unless the controller reports that it ignored it. It uses the same
 * PDU-joining steps as the filter receivers: abort first, then clear on empty input or any
 * exception.
 */
package com.drarato.mobilesec.filtering.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.remote.controller.RemoteController;
import com.drarato.mobilesec.setting.configs.AntiTheftConfigs;

public class CommandReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AntiTheftConfigs.commited) {
            AntiTheftConfigs.init(context);
        }

        if (AntiTheftConfigs.enable) {
            abortBroadcast();

            try {
                Bundle SmsBundle = intent.getExtras();

                if (SmsBundle == null) {
                    clearAbortBroadcast();
                    return;
                }

                SmsMessage[] messages = null;

                String address = null;
                StringBuilder body = new StringBuilder();

                Object pdus[] = (Object[]) SmsBundle.get("pdus");

                if (pdus.length == 0) {
                    clearAbortBroadcast();
                    return;
                }

                messages = new SmsMessage[pdus.length];

                // The body is joined in PDU order, so a command split across parts is seen whole.
                for (int i = 0; i < pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                    if (address == null) {
                        address = messages[i].getOriginatingAddress();
                    }

                    body.append(messages[i].getMessageBody());
                }

                if (body.toString() == null
                        || body.toString().length() == 0) {
                    clearAbortBroadcast();
                    return;
                }

                // start returns a string resource id as its result. Only the remote_result_ignored
                // id clears the abort, so any other result keeps the message hidden.
                if (R.string.remote_result_ignored == RemoteController.start(context, 0,
                        body.toString())) {
                    clearAbortBroadcast();
                }
            } catch (Exception e) {
                // On any failure the abort is cleared and the message is delivered normally.
                clearAbortBroadcast();
                e.printStackTrace();
            }
        }
    }
}
