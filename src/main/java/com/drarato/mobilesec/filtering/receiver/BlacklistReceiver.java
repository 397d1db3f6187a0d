/*
 * Handles incoming SMS while number filtering is on and hides messages from blacklisted senders.
 * It raises the abort flag first, rebuilds the sender and full body from the PDUs, and keeps the
 * abort only when BlacklistItem.isInBlacklist matches. Every other path, including any exception,
 * clears the abort so the message reaches other receivers. A blocked message is saved to
 * RecentSmsTbl as blacklist spam, a notification is posted, both saved counters go up by one and
 * an open dashboard is refreshed.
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
import com.drarato.mobilesec.filtering.model.BlacklistItem;
import com.drarato.mobilesec.setting.configs.FilterConfigs;

public class BlacklistReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Filter settings are loaded on the first broadcast that arrives while they are not marked
        // committed.
        if (!FilterConfigs.commited) {
            FilterConfigs.init(context);
        }

        if (FilterConfigs.numberFilter) {
            // The abort is set before any parsing, so the message stays hidden by default until a
            // check clears it.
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

                // A missing pdus entry fails on the next line and is handled by the catch, which
                // lets the message through.
                Object pdus[] = (Object[]) SmsBundle.get("pdus");

                if (pdus.length == 0) {
                    clearAbortBroadcast();
                    return;
                }

                messages = new SmsMessage[pdus.length];

                // A long message arrives as several PDUs. Their bodies are joined in order, and
                // the sender is taken from the first PDU that reports an address.
                for (int i = 0; i < pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                    if (address == null) {
                        address = messages[i].getOriginatingAddress();
                    }

                    body.append(messages[i].getMessageBody());
                }

                // An empty body is passed on unfiltered.
                if (body.toString() == null
                        || body.toString().length() == 0) {
                    clearAbortBroadcast();
                    return;
                }

                // check blacklist
                if (BlacklistItem.isInBlacklist(context, address)) {
                    SharedPreferences pref = CMCConfig.getPrefs(context);
                    SharedPreferences.Editor editor = pref.edit();

                    int totalCapturedSms = pref.getInt(
                            "TOTAL_CAPTURED_SMS", 0);
                    int totalSpamSms = pref.getInt(
                            "TOTAL_SPAM_SMS", 0);

                    // The timestamp and status come from the first PDU only.
                    RecentSmsTbl sms = new RecentSmsTbl(address,
                            messages[0].getTimestampMillis(), RecentSmsTbl.MESSAGE_IS_NOT_READ,
                            messages[0].getStatus(), RecentSmsTbl.MESSAGE_TYPE_INBOX,
                            RecentSmsTbl.MESSAGE_IS_NOT_SEEN, body.toString(),
                            RecentSmsTbl.CLEAR);

                    sms.updateSpamStatus(RecentSmsTbl.SPAM, BlockedSmsTbl.TYPE_BLACK_LIST, "");

                    DatabaseUtils.insert(context, sms);

                    String ticker = "";
                    String message = String.format(
                            context.getString(R.string.noti_detail_receivedspam),
                            sms.number);

                    CMCNotification notiController = new CMCNotification(context,
                            CMCNotification.SMS);

                    // The notification gets the totals as they were before this message. With 4
                    // captured and 2 spam stored, it receives 4 and 2, and then 5 and 3 are
                    // committed below.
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

                    // Returning here leaves the abort in place, and that is what hides the
                    // message.
                    return;
                }
                // end check blacklist
                else {
                    clearAbortBroadcast();
                    return;
                }
            } catch (Exception e) {
                // A failed check clears the abort so the message is delivered instead of dropped.
                clearAbortBroadcast();
                e.printStackTrace();
            }
        }
    }

}
