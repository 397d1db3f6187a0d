/*
 * Handles incoming SMS while keyword filtering is on and hides messages whose body contains a spam
 * keyword. It aborts the broadcast first, joins the multi-part body, and asks a new CMCEngine for
 * a matching keyword. A non-null keyword keeps the abort, saves the message to RecentSmsTbl as
 * keyword spam together with that keyword, posts a notification, raises both saved counters and
 * refreshes an open dashboard. A null keyword, empty input or any exception clears the abort.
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
import com.drarato.mobilesec.CMCNotification;
import com.drarato.mobilesec.R;
import com.drarato.mobilesec.database.tables.BlockedSmsTbl;
import com.drarato.mobilesec.database.tables.RecentSmsTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.setting.configs.FilterConfigs;

public class KeywordReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Filter settings are loaded lazily the first time a broadcast arrives before they are
        // committed.
        if (!FilterConfigs.commited) {
            FilterConfigs.init(context);
        }

        if (FilterConfigs.keywordFilter) {
            // The abort is raised before parsing, so every early exit below must clear it or the
            // message would be lost.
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

                // A missing pdus entry fails on the next line and falls into the catch, which lets
                // the message through.
                Object pdus[] = (Object[]) SmsBundle.get("pdus");

                if (pdus.length == 0) {
                    clearAbortBroadcast();
                    return;
                }

                messages = new SmsMessage[pdus.length];

                // Parts of a long message are appended in PDU order. The first PDU with an address
                // supplies the sender.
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

                // check whether SMS is a SPAM
                CMCEngine engine = new CMCEngine(context);
                // Checks the full joined body, so a keyword split across two parts can still be
                // found.
                String keyword = engine.detectSpamKeyword(body.toString());

                if (keyword != null) {
                    SharedPreferences pref = CMCConfig.getPrefs(context);
                    SharedPreferences.Editor editor = pref.edit();

                    int totalCapturedSms = pref.getInt(
                            "TOTAL_CAPTURED_SMS", 0);
                    int totalSpamSms = pref.getInt(
                            "TOTAL_SPAM_SMS", 0);

                    // The timestamp and status come from the first PDU.
                    RecentSmsTbl sms = new RecentSmsTbl(address,
                            messages[0].getTimestampMillis(), RecentSmsTbl.MESSAGE_IS_NOT_READ,
                            messages[0].getStatus(), RecentSmsTbl.MESSAGE_TYPE_INBOX,
                            RecentSmsTbl.MESSAGE_IS_NOT_SEEN, body.toString(),
                            RecentSmsTbl.CLEAR);

                    // The matched keyword is stored with the spam status so the block reason can
                    // be shown later.
                    sms.updateSpamStatus(RecentSmsTbl.SPAM, BlockedSmsTbl.TYPE_SPAM_KEYWORD, keyword);

                    DatabaseUtils.insert(context, sms);

                    String ticker = "";
                    String message = String.format(
                            context.getString(R.string.noti_detail_receivedspam),
                            sms.number);

                    CMCNotification notiController = new CMCNotification(context,
                            CMCNotification.SMS);

                    // The counts passed here are the values before this message; 10 captured and 3
                    // spam are passed, then 11 and 4 are saved.
                    notiController.finishNotification(ticker, message,
                            totalCapturedSms, totalSpamSms);

                    totalCapturedSms++;
                    editor.putInt("TOTAL_CAPTURED_SMS",
                            totalCapturedSms);
                    totalSpamSms++;
                    editor.putInt("TOTAL_SPAM_SMS", totalSpamSms);
                    editor.commit();

                    if (CMCDashboard.instance != null) {
                        CMCDashboard.instance.updateUI();
                    }

                    // Returning with the abort still set is what keeps the message from other
                    // receivers.
                    return;
                }
                // end check whether SMS is a SPAM
                else {
                    clearAbortBroadcast();
                    return;
                }
            } catch (Exception e) {
                // Any failure clears the abort so the message is delivered rather than dropped.
                clearAbortBroadcast();
                e.printStackTrace();
            }
        }
    }

}
