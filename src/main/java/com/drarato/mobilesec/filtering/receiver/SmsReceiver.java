/*
 * Records every incoming SMS while filtering is enabled, without hiding it. The body is joined
 * from all PDUs and saved to RecentSmsTbl marked clear. The captured-message counter then goes up
 * by one and an open dashboard is refreshed; the spam counter is left unchanged.
 */
package com.drarato.mobilesec.filtering.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.CMCDashboard;
import com.drarato.mobilesec.database.tables.RecentSmsTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.setting.configs.FilterConfigs;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!FilterConfigs.commited) {
            FilterConfigs.init(context);
        }

        // This receiver never calls abortBroadcast, so the message is never hidden here. The clear
        // calls below only end processing early.
        if (FilterConfigs.enable) {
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

            // Parts are appended in PDU order; the sender comes from the first PDU that reports an
            // address.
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

            // Uses the same fields as the filter receivers but sets no spam status, so the row
            // stays clear.
            RecentSmsTbl sms = new RecentSmsTbl(address,
                    messages[0].getTimestampMillis(), RecentSmsTbl.MESSAGE_IS_NOT_READ,
                    messages[0].getStatus(), RecentSmsTbl.MESSAGE_TYPE_INBOX,
                    RecentSmsTbl.MESSAGE_IS_NOT_SEEN, body.toString(), RecentSmsTbl.CLEAR);

            // The message is stored before the counter changes, so a dashboard refresh already
            // sees it.
            DatabaseUtils.insert(context, sms);

            SharedPreferences pref = CMCConfig.getPrefs(context);
            SharedPreferences.Editor editor = pref.edit();

            // Reads and increments in one step, so 7 stored becomes 8.
            int totalCapturedSms = pref.getInt("TOTAL_CAPTURED_SMS",
                    0) + 1;

            editor.putInt("TOTAL_CAPTURED_SMS", totalCapturedSms);
            editor.commit();

            if (CMCDashboard.instance != null) {
                CMCDashboard.instance.updateUI();
            }

        }
    }

}
