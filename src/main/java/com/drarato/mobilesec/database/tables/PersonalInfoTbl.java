/*
 * Holds one set of personal and contact details with an optional path to a self-portrait file;
 * TABLE_NAME and TABLE_COLS give its schema, and each column name matches a public field.
 */
package com.drarato.mobilesec.database.tables;

import com.drarato.mobilesec.database.databasable.Databasable;

public class PersonalInfoTbl implements Databasable {
  public static String TABLE_NAME = "PersonalInfoTbl";
  public static String[][] TABLE_COLS = {{"id", "INTEGER PRIMARY KEY AUTOINCREMENT"},
      {"personalName", "TEXT"}, {"phoneNumber", "TEXT"}, {"contactNumber", "TEXT"},
      {"customText", "TEXT"}, {"selfPortraitFilePath", "TEXT"}};

  public long id;
  public String personalName;
  public String phoneNumber;
  public String contactNumber;
  public String customText;
  public String selfPortraitFilePath;

  public PersonalInfoTbl() {
    
  }

  /**
   * id stays 0; every other column is nullable TEXT, so any argument may be null.
   */
  public PersonalInfoTbl(String name, String phone, String contact, String custom, String selfPortrait) {
    this.personalName = name;
    this.phoneNumber = phone;
    this.contactNumber = contact;
    this.customText = custom;
    this.selfPortraitFilePath = selfPortrait;
  }
}
