/*
 * Serves as a row in the spam keyword list and keeps a process-wide cache of the keyword list
 * built by CMCEngine. getList fills the cache on first use, and isSpamKeyword and exists search
 * it. invalidateListCache drops the cache so the next getList reloads from the engine; code that
 * changes keywords must invalidate, or lookups keep using the old list. getSuggestList hands saved
 * message text and a spam message to the engine for keyword suggestions.
 */
package com.drarato.mobilesec.filtering.model;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.customview.list.ListItem;
import com.drarato.mobilesec.engine.CMCEngine;
import com.drarato.mobilesec.helper.FileHelper;

import java.util.List;

public class SpamKeywordItem implements ListItem {

    public long id;
    public String keyword;
    /**
     * A heading row uses the layout that has a heading section.
     */
    public boolean isHeading = false;

    public SpamKeywordItem() {
    }

    public SpamKeywordItem(String keyword, boolean heading) {
        this.keyword = keyword;
        this.isHeading = heading;
    }

    public SpamKeywordItem(String keyword) {
        this(keyword, false);
    }

    @Override
    public int getLayout() {
        return isHeading ? R.layout.item_spamkeywordwithheading
                : R.layout.item_spamkeyword;
    }

    @Override
    public boolean isHeading() {
        return this.isHeading;
    }

    @Override
    public void update(Context context, View row) {
        TextView txtContent = (TextView) row.findViewById(R.id.spam_keyword);
        txtContent.setText(keyword);
    }

    /**
     * Shared by all callers in the process; null means the list is not loaded yet.
     */
    private static List<SpamKeywordItem> SPAM_KEYWORDS = null;

    public static boolean isSpamKeyword(Context context, String keyword) {
        boolean in = false;

        List<SpamKeywordItem> keywords = getList(context);

        for (SpamKeywordItem i : keywords) {
            // This is an exact, case-sensitive match on the whole keyword, so "Win" does not match
            // "win".
            if (i.keyword.equals(keyword)) {
                in = true;
                break;
            }
        }

        return in;
    }

    public boolean exists(Context context) {
        return isSpamKeyword(context, keyword);
    }

    public static List<SpamKeywordItem> getList(Context context) {
        if (SPAM_KEYWORDS != null) {
            return SPAM_KEYWORDS;
        } else {
            // Only reached while the cache is null, so the engine is built once per reload.
            CMCEngine engine = new CMCEngine(context);
            SPAM_KEYWORDS = engine.getSpamKeywordList();
            return SPAM_KEYWORDS;
        }
    }

    /**
     * A missing "total.sms" file is read as an empty string. The suggestions are returned only;
     * the cached keyword list stays as it is.
     */
    public static List<SpamKeywordItem> getSuggestList(Context context,
                                                       String spamSms) {

        byte[] totalSmsBuffer = FileHelper.readByteFromInternal(context,
                "total.sms");

        String totalSms = null;

        if (totalSmsBuffer == null) {
            totalSms = "";
        } else {
            // Decodes the stored bytes with the platform default charset.
            totalSms = new String(totalSmsBuffer);
        }

        return CMCEngine.getSpamKeywordSuggest(
                totalSms,
                spamSms);
    }

    public static void invalidateListCache() {
        SPAM_KEYWORDS = null;
    }
}
