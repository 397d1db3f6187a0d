/*
 * Holds one SMS kept in the recent-messages table, with its sender, time, read, seen and type
 * flags, content and spam verdict, and can be passed between components as a Parcelable. Static
 * helpers act on the rows stored for a number. restoreByNumber clears the spam fields, saves the
 * row and pushes a copy into the system inbox through Sms. blockByNumber copies each row into
 * BlockedSmsTbl and deletes it from this table. writeToParcel and the private Parcel constructor
 * must handle the fields in the same order.
 */
package com.drarato.mobilesec.database.tables;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.drarato.mobilesec.database.databasable.Databasable;
import com.drarato.mobilesec.database.utils.DatabaseUtils;
import com.drarato.mobilesec.phone.Sms;

import java.util.List;

public class RecentSmsTbl implements Databasable, Parcelable {
    
    public static final int MESSAGE_TYPE_ALL    = 0;
    public static final int MESSAGE_TYPE_INBOX  = 1;
    public static final int MESSAGE_TYPE_SENT   = 2;
    public static final int MESSAGE_TYPE_DRAFT  = 3;
    public static final int MESSAGE_TYPE_OUTBOX = 4;
    public static final int MESSAGE_TYPE_FAILED = 5; // for failed outgoing messages
    public static final int MESSAGE_TYPE_QUEUED = 6; // for messages to send later

    public static final int MESSAGE_IS_NOT_SEEN = 0;
    public static final int MESSAGE_IS_SEEN = 1;
    
    public static final int MESSAGE_IS_NOT_READ = 0;
    public static final int MESSAGE_IS_READ = 1;
    
    /**
     * SPAM and CLEAR are the values held in spam; restoreByNumber also uses CLEAR to reset
     * typeBlocking.
     */
    public static final int SPAM = 1;
    public static final int CLEAR = 0;
	
	public static String TABLE_NAME = "RecentSmsTbl";
	public static String[][] TABLE_COLS = new String[][] {
		{"id", "INTEGER PRIMARY KEY AUTOINCREMENT"},
		{"number", "TEXT NOT NULL"},
		{"time", "INTEGER NOT NULL"},
		{"read", "INTEGER"},
		{"status", "INTEGER"},
		{"type", "INTEGER"},
		{"seen", "INTEGER"},
		{"content", "TEXT"},
		{"spam", "INTEGER"},
		{"typeBlocking", "INTEGER NOT NULL"},
		{"keyword", "TEXT"}
	};
	
	public long id;
	public String number;
	public long time;
	public int read;
	public int status;
	public int type;
	public int seen;
	public String content;
	public int spam;
	public int typeBlocking;
	public String keyword;
	
	public RecentSmsTbl(){
		
	}
	
	/**
	 * id, typeBlocking and keyword are not set here, so they start at 0, 0 and null until
	 * updateSpamStatus sets the last two.
	 */
	public RecentSmsTbl(String number, long time, int read, int status,
			int type, int seen, String content, int spam){
		this.number = number;
		this.time = time;
		this.read = read;
		this.status = status;
		this.type = type;
		this.seen = seen;
		this.content = content;
		this.spam = spam;

	}
	
	/**
	 * Sets the spam verdict, blocking type and keyword together; the change stays on this object
	 * until it is passed to DatabaseUtils.update, as restoreByNumber does.
	 */
	public void updateSpamStatus(int spam, int typeBlock, String key){
		this.spam = spam;
		this.typeBlocking = typeBlock;
		this.keyword = key;
	}
	
	/**
	 * Pushes this sms to the Inbox.
	 */
	public void pushToInbox(Context context){
		// Any exception from building or pushing the Sms is logged and swallowed, so
		// restoreByNumber still counts that message as restored.
		try {
			Sms sms = new Sms(this.number, this.time, 0, this.content);
			sms.pushToInbox(context);
		}catch (Exception e){
			Log.e("pushtoInbox", "exception: " + e.getMessage());
		}
	}
	
	/*
	 * Functions for Parcelable compatibility
	 */
	@Override
	public int describeContents() {
			return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the Parcel constructor field for field; a new field has to be
		// added at the same position in both.
		out.writeLong(id);
		out.writeString(number);
		out.writeLong(time);
		out.writeInt(read);
		out.writeInt(status);
		out.writeInt(type);
		out.writeInt(seen);
		out.writeString(content);
		out.writeInt(spam);
		out.writeInt(typeBlocking);
		out.writeString(keyword);
	}

	private RecentSmsTbl(Parcel in){
		this.id = in.readLong();
		this.number = in.readString();
		this.time = in.readLong();
		this.read = in.readInt();
		this.status = in.readInt();
		this.type = in.readInt();
		this.seen = in.readInt();
		this.content = in.readString();
		this.spam = in.readInt();
		this.typeBlocking = in.readInt();
		this.keyword = in.readString();
	
	}
	
	public static final Parcelable.Creator<RecentSmsTbl> CREATOR =
		new Parcelable.Creator<RecentSmsTbl>() {
			public RecentSmsTbl createFromParcel(Parcel in) {
				return new RecentSmsTbl(in);
	        }
	
			public RecentSmsTbl[] newArray(int size) {
				return new RecentSmsTbl[size];
			}
		};
	
		/**
		 * Whether the recent sms is from a contact; currently always true.
		 */
		public boolean fromContact() {
			return true;
		}
	
		/**
		 * Restores sms from Recent table to Inbox
		 */
		public static int restoreByNumber(Context context, String number) {
			int count = 0;
		
			// Rows are first selected by exact text match on number, with single quotes doubled to
			// keep the value inside the SQL string literal; String.valueOf turns a null number
			// into the text "null".
			List<RecentSmsTbl> selectedRecentSMS = DatabaseUtils.getSelectionList(context, RecentSmsTbl.class, "number= '"+String.valueOf(number).replace("'", "''")+"'", null);
			if (selectedRecentSMS != null && selectedRecentSMS.size() > 0){
				for (RecentSmsTbl recentSms : selectedRecentSMS) {
					// PhoneNumberUtils.compare re-checks each selected row, so only rows the
					// platform treats as the same number are cleared, pushed and counted.
					if (PhoneNumberUtils.compare(recentSms.number, number)) {
						// Clear spam status and push to Inbox.
						recentSms.updateSpamStatus(CLEAR, CLEAR, "");
						DatabaseUtils.update(context, recentSms);
						recentSms.pushToInbox(context);
					
						count++;
					}
				}
			}
		
			// Returns the number of rows restored, or 0 when the selection is null or empty.
			return count;
		}
	
		public static int blockByNumber(Context context, String number) {
			int count = 0;
		
			// Rows are selected by the same quoted exact match as in restoreByNumber, but they are
			// not re-checked with PhoneNumberUtils.
			List<RecentSmsTbl> selectedRecentSMS = DatabaseUtils.getSelectionList(context, RecentSmsTbl.class, "number = '"+ String.valueOf(number).replace("'", "''")+"'", null);
			if (selectedRecentSMS != null && selectedRecentSMS.size() > 0){
				// Each selected row is copied into BlockedSmsTbl as a black-list entry, keeping
				// its time, number, keyword and content, and is then deleted from this table.
				for (RecentSmsTbl recentSms : selectedRecentSMS) {
					// Add to blocked table.
					BlockedSmsTbl blockedSms = new BlockedSmsTbl(recentSms.time, recentSms.number, BlockedSmsTbl.TYPE_BLACK_LIST, recentSms.keyword, recentSms.content);
					DatabaseUtils.insert(context, blockedSms);
					// Clear from recent table.
					DatabaseUtils.delete(context, recentSms);
					count ++;
				}
			}
		
			// Every selected row is counted, so the result equals the size of the selection, or 0
			// when it is null.
			return count;
		}

}
