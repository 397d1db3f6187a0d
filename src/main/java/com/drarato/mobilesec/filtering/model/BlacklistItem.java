/*
 * Represents one blocked phone number, both as a stored row and as a list row for the blacklist
 * screen. The static helpers read every stored entry through DatabaseUtils and match addresses
 * with PhoneNumberUtils.compare rather than plain equality. Each blacklist check therefore costs
 * one full table read, and BlacklistReceiver relies on isInBlacklist to decide whether to hide an
 * incoming SMS.
 */
package com.drarato.mobilesec.filtering.model;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.TextView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.list.ListItem;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.phone.PhoneNumber;

import java.util.List;

public class BlacklistItem extends PhoneNumber implements ListItem {

    /**
     * The table name is the simple class name, so renaming the class changes which table is read.
     */
    public static String TABLE_NAME = BlacklistItem.class.getSimpleName();

    /**
     * This is the same array object as the parent's column set, not a copy.
     */
    public static String[][] TABLE_COLS = PhoneNumber.TABLE_COLS;

    public BlacklistItem() {
        super();
    }

    public BlacklistItem(String address, String name) {
        super(address, name);
    }

    @Override
    public int getLayout() {
        return R.layout.item_phonenumber;
    }

    @Override
    public boolean isHeading() {
        return false;
    }

    @Override
    public void update(Context context, View row) {
        TextView txtContent = (TextView) row.findViewById(R.id.phone_number_address);
        txtContent.setText(address);

        txtContent = (TextView) row.findViewById(R.id.phone_number_contact);

        // With no stored name the text comes from getContact; otherwise the name is wrapped, so
        // "Office" shows as "<Office>".
        if (name == null) {
            txtContent.setText(getContact(context));
        } else {
            StringBuffer strBuf = new StringBuffer();
            strBuf.append("<");
            strBuf.append(name);
            strBuf.append(">");

            txtContent.setText(strBuf.toString());
        }
    }

    public static boolean isInBlacklist(Context context, String address) {
        boolean in = false;

        List<BlacklistItem> blackList = DatabaseUtils.getFullList(context,
                BlacklistItem.class, null, null);

        for (BlacklistItem i : blackList) {
            // compare tolerates formatting differences, so one stored entry can match several
            // written forms of a number.
            if (PhoneNumberUtils.compare(i.address, address)) {
                in = true;
                break;
            }
        }

        return in;
    }

    /**
     * Deletes every stored entry matching the address, not just the first. It returns how many
     * deletes did not report -1, which is 0 when nothing matched or the list is null or empty.
     */
    public static int removeFromBlacklist(Context context, String address) {
        int deleted = 0;

        List<BlacklistItem> blackList = DatabaseUtils.getFullList(context,
                BlacklistItem.class, null, null);

        if (blackList != null && blackList.size() > 0) {
            for (BlacklistItem i : blackList) {
                if (PhoneNumberUtils.compare(i.address, address)) {
                    if (-1 != DatabaseUtils.delete(context, i)) {
                        deleted++;
                    }
                }
            }
        }

        return deleted;
    }

    public static boolean isInBlacklist(Context context, BlacklistItem number) {
        return isInBlacklist(context, number.address);
    }
}
