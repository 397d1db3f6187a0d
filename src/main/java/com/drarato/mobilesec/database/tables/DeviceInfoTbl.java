/*
 * Holds one set of device and SIM identifiers; TABLE_NAME and TABLE_COLS give its schema, and each
 * column name matches a public field.
 */
package com.drarato.mobilesec.database.tables;

import com.drarato.mobilesec.database.databasable.Databasable;

public class DeviceInfoTbl implements Databasable {
  public static String TABLE_NAME = "DeviceInfoTbl";
  public static String[][] TABLE_COLS = {{"id", "INTEGER PRIMARY KEY AUTOINCREMENT"},
      {"deviceIMEI", "TEXT NOT NULL"}, {"simOperator", "TEXT"}, {"simSerialNumber", "TEXT"},
      {"subscribeId", "TEXT"}};

  public long id;
  public String deviceIMEI;
  public String simOperator;
  public String simSerialNumber;
  public String subscribeId;

  public DeviceInfoTbl() {}

  /**
   * id stays 0; deviceIMEI fills a column declared NOT NULL, so a null imei breaks that constraint
   * when the row is stored.
   */
  public DeviceInfoTbl(String imei, String operator, String serial, String subId) {
    this.deviceIMEI = imei;
    this.simOperator = operator;
    this.simSerialNumber = serial;
    this.subscribeId = subId;
  }
}
