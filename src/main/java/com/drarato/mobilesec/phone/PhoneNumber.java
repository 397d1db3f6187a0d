/*
 * Row model for a stored phone number: an auto-increment id plus address and name, with TABLE_NAME
 * and TABLE_COLS giving the table name and each column's name and SQL type.
 */
package com.drarato.mobilesec.phone;

import android.content.Context;

import com.drarato.mobilesec.database.databasable.Databasable;

public class PhoneNumber implements Databasable
{
  public static String TABLE_NAME = "PhoneNumber";
  public static String[][] TABLE_COLS =
  {
      { "id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
      { "address", "TEXT" },
      { "name", "TEXT" } };

  public long id;
  public String address;
  public String name;

  public PhoneNumber()
  {

  }

  public PhoneNumber(String address, String name)
  {
    this.address = address;
    this.name = name;
  }

  public String getContact(Context context)
  {
    return getContact(context, address, name);
  }

  /**
   * The result is just the name argument, so for an instance it equals the name field, or null if
   * none was set.
   */
  public static String getContact(Context context, String address, String name)
  {
    return name;
  }
}
