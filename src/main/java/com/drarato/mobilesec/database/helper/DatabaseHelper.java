package com.drarato.mobilesec.database.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.database.tables.AccountTbl;
import com.drarato.mobilesec.database.utils.DatabaseUtils;

/**
 * This class is used to create, update Database of Android apps.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    
    private static final String DATABASE_NAME = "CMC.MobileSecurity.db";
    private static final int DATABASE_VERSION = 6;
    
    /*
     * Constructor
     * 
     * @param Context context : Context
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /*
     * Create Tables at first time
     * 
     * @param SQLiteDatabase db : SQLiteDatabase
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Class<?> myClass : CMCConfig.DB_ATTACHED_CLASS) {
            DatabaseUtils.createTable(db, myClass);
        }
    }
    
    /*
     * This function will execute when the database version is different from
     * current version
     * 
     * @param SQLiteDatabase db : Database object
     * 
     * @param int oldVersion : Old database version
     * 
     * @param int newVersion : New database version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
        for (Class<?> myClass : CMCConfig.DB_ATTACHED_CLASS) {
            if (myClass.getName().equals(AccountTbl.class.getName())) {
              String columnName = "CountryCode";
              String columnName2 = "UpdatedTime";
              String tblName = DatabaseUtils.getTableName(myClass);
              boolean isCountryCodeCol = false;
              boolean isUpdatedTimeCol = false;

              String[] dbCols = DatabaseUtils.getTableColumns(myClass)[0];
          
              for (String dbCol : dbCols) {
                if (!isCountryCodeCol && columnName.equals(dbCol)) {
                  isCountryCodeCol = true;
                }
                if (!isUpdatedTimeCol && columnName2.equals(dbCol)) {
                  isUpdatedTimeCol = true;
                }
              }

              String SQL_ADD_COLUMN = "ALTER TABLE %s ADD COLUMN %s %s DEFAULT NULL";
              if (!isCountryCodeCol) {
                db.execSQL(String.format(SQL_ADD_COLUMN, tblName, columnName, "TEXT"));
              }
              if (!isUpdatedTimeCol) {
                db.execSQL(String.format(SQL_ADD_COLUMN, tblName, columnName2, "INTEGER"));
              }
            }
          }

    }
    
    private static DatabaseHelper helper = null;
    
    /**
     * Get instance of DatabaseHelper
     * 
     * @param context
     */
    public static DatabaseHelper get(Context context) {
        if (DatabaseHelper.helper != null)
            return DatabaseHelper.helper;
        else {
            DatabaseHelper.helper = new DatabaseHelper(context);
            return DatabaseHelper.helper;
        }
    }
    
    /*
     * Readable database of the shared helper
     * 
     * @param Context context
     */
    public static SQLiteDatabase getReadableDatabase(Context context) {
        return get(context).getReadableDatabase();
    }
    
    /*
     * Writable database of the shared helper
     * 
     * @param Context context
     */
    public static SQLiteDatabase getWritableDatabase(Context context) {
        return get(context).getWritableDatabase();
    }
    
}
