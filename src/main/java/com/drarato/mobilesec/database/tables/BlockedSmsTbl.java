package com.drarato.mobilesec.database.tables;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.drarato.mobilesec.database.databasable.Databasable;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.phone.Sms;

import java.util.List;
import java.util.zip.CRC32;

/*
 * 
 * This class is used to hold information of spam SMS
 * 
 */
public class BlockedSmsTbl implements Databasable {
    
    public static final int TYPE_BLACK_LIST = 1;
    public static final int TYPE_SPAM_KEYWORD = 2;
    public static final int TYPE_SMART_FILTER = 3;
    public static final int TYPE_MANUAL_SPECIFY_NORMAL = 4;
    public static final int TYPE_MANUAL_SPECIFY_SPAM = 5;
    public static final int TYPE_NORMAL = 0;
    
    public static final Uri SMS_URI = Uri.parse("content://sms");
    
    public static String TABLE_NAME = "BlockedSmsTbl";
    public static String[][] TABLE_COLS = {
        { "id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
        { "number", "TEXT NOT NULL" },
        { "crc32Number", "INTEGER NOT NULL" },
        { "time", "INTEGER NOT NULL" },
        { "typeBlocking", "INTEGER NOT NULL" },
        { "keyword", "TEXT" },
        { "content", "TEXT" }, };
    
    public long id;
    public String number;
    public long crc32Number;
    public long time;
    public int typeBlocking;
    public String keyword;
    public String content;
    
    public BlockedSmsTbl() {
        // Nothing to do, just default constructor.
    }
    
    public BlockedSmsTbl(long time, String number, int typeBlocking,
            String keyword, String content) {
        this.time = time;
        this.number = number;
        CRC32 crc32 = new CRC32();
        crc32.update(number.getBytes());
        this.crc32Number = crc32.getValue();
        this.typeBlocking = typeBlocking;
        this.keyword = keyword;
        this.content = content;
    }
    
    /**
     * @return whether the message reached the Inbox; a failure is logged only.
     */
    public boolean pushToInbox(Context context) {
        try {
            Sms sms = new Sms(number, time, 0, content);
            sms.pushToInbox(context);
            return true;
        } catch (Exception e) {
            Log.e("pushtoInbox", "exception: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Publish and remove all blocked SMS from specific source address.
     * 
     * @param filterContext
     * @param address specific source address.
     * @return number of blocked SMS pushed back into Inbox
     */
    public static int clearByNumber(Context filterContext, String address) {
        
        int count = 0;
        List<BlockedSmsTbl> blockedList =
                DatabaseUtils
                        .getSelectionList(
                                filterContext,
                                BlockedSmsTbl.class,
                                "number= " + android.database.DatabaseUtils
                                        .sqlEscapeString(String.valueOf(address)),
                                null);
        if (blockedList != null && blockedList.size() > 0) {
            for (BlockedSmsTbl blockedItem : blockedList) {
                // Extract SMS, push message content into Inbox; a failed push keeps its record
                if (!blockedItem.pushToInbox(filterContext))
                    continue;
                // Delete blocked SMS record
                DatabaseUtils.delete(filterContext, blockedItem);
                count++;
            }
        }
        return count;
    }
}
