/*
 * Model for one SMS that mirrors a local Sms table (TABLE_NAME, TABLE_COLS) and the column names
 * of the Android SMS content provider. A platform SmsMessage is turned into an Sms by convert, and
 * then written to the provider's inbox. pushToInbox builds its values through DatabaseUtils, while
 * putSmsToDatabase fills the provider columns by hand. Constants for message type, read, seen and
 * spam state give meaning to the int fields.
 */
package com.drarato.mobilesec.phone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telephony.SmsMessage;

import com.drarato.mobilesec.database.databasable.Databasable;
import com.drarato.mobilesec.database.utils.DatabaseUtils;

public class Sms implements Databasable
{
  /** Table's name in Database */
  public static String TABLE_NAME = "Sms";
  /** The database columns */
  public static String[][] TABLE_COLS = new String[][]
  {
      { "id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
      { "address", "TEXT" },
      { "date", "INTEGER" },
      { "read", "INTEGER" },
      { "status", "INTEGER" },
      { "type", "INTEGER" },
      { "seen", "INTEGER" },
      { "body", "TEXT" } };

  /** Message's type */
  public static final int MESSAGE_TYPE_ALL = 0;
  /**
   * Values for the type field; the no-argument constructor leaves type at 0, which is
   * MESSAGE_TYPE_ALL.
   */
  public static final int MESSAGE_TYPE_INBOX = 1;
  public static final int MESSAGE_TYPE_SENT = 2;
  public static final int MESSAGE_TYPE_DRAFT = 3;
  public static final int MESSAGE_TYPE_OUTBOX = 4;
  public static final int MESSAGE_TYPE_FAILED = 5;
  public static final int MESSAGE_TYPE_QUEUED = 6;

  /** Message is read */
  public static final int MESSAGE_IS_READ = 1;
  /** Message is not read */
  public static final int MESSAGE_IS_NOT_READ = 0;

  /** Message is seen */
  public static final int MESSAGE_IS_SEEN = 1;
  /** Message is not seen */
  public static final int MESSAGE_IS_NOT_SEEN = 0;

  /** Spam SMS */
  public static final int SPAM = 1;
  /** Clear SMS */
  public static final int CLEAR = 0;

  /** URI of SMS in phone database */
  public static final Uri SMS_URI = Uri.parse("content://sms");
  /**
   * Both the inbox and outbox URIs sit under SMS_URI; every insert in this class targets the
   * inbox.
   */
  public static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
  public static final Uri SMS_OUTBOX_URI = Uri.parse("content://sms/outbox");

  /** SMS column names in the phone's SMS provider */
  public static final String PERSON = "person";
  public static final String ADDRESS = "address";
  public static final String DATE = "date";
  public static final String READ = "read";
  public static final String STATUS = "status";
  public static final String TYPE = "type";
  public static final String SEEN = "seen";
  public static final String BODY = "body";

  public long id;
  public String address;
  public long date;
  public int read;
  public int status;
  public int type;
  public int seen;
  public String body;

  /**
   * Only the flags are set here; address and body stay null, date stays 0 and type stays 0.
   */
  public Sms()
  {
    read = MESSAGE_IS_NOT_READ;
    status = CLEAR;
    seen = MESSAGE_IS_NOT_SEEN;
  }

  public Sms(String address, long date, int read, int status, int type,
             int seen, String body)
  {
    this.address = address;
    this.date = date;
    this.read = read;
    this.status = status;
    this.type = type;
    this.seen = seen;
    this.body = body;
  }

  /**
   * Shortcut for an incoming message: read and seen are unset and type is inbox, so only sender,
   * time, status and body vary.
   */
  public Sms(String address, long date, int status, String body)
  {
    this.address = address;
    this.date = date;
    read = MESSAGE_IS_NOT_READ;
    this.status = status;
    type = MESSAGE_TYPE_INBOX;
    seen = MESSAGE_IS_NOT_SEEN;
    this.body = body;
  }

  /**
   * Column names and values come from DatabaseUtils.toContentValues rather than the provider
   * constants used by putSmsToDatabase.
   */
  public void pushToInbox(Context cxt)
  {
    cxt.getContentResolver().insert(SMS_INBOX_URI,
               DatabaseUtils.toContentValues(this));
  }

  /**
   * Save SMS into SMS's database
   *
   * @param sms
   *   The SMS message
   * */
  public static void putSmsToDatabase(Context cxt, Sms sms)
  {
    // id is not copied, so the provider assigns its own row id.
    ContentResolver cr = cxt.getContentResolver();
    ContentValues values = new ContentValues();
    values.put(ADDRESS, sms.address);
    values.put(DATE, sms.date);
    // read and seen go in as booleans, where any nonzero int becomes true, while status and type
    // stay ints.
    values.put(READ, sms.read != 0);
    values.put(STATUS, sms.status);
    values.put(TYPE, sms.type);
    values.put(SEEN, sms.seen != 0);
    values.put(BODY, sms.body);

    // Same URI as SMS_INBOX_URI, parsed again on each call.
    cr.insert(Uri.parse("content://sms/inbox"), values);
  }

  public static void putSmsToDatabase(Context cxt, SmsMessage msg)
  {
    putSmsToDatabase(cxt, convert(msg));
  }

  /**
   * Every converted message is marked unread, unseen and of inbox type; the status comes from the
   * message's getStatus.
   */
  public static Sms convert(SmsMessage msg)
  {
    return new Sms(msg.getOriginatingAddress(),
        msg.getTimestampMillis(),
        MESSAGE_IS_NOT_READ, msg.getStatus(), MESSAGE_TYPE_INBOX,
        MESSAGE_IS_NOT_SEEN, msg.getMessageBody().toString());
  }
}
