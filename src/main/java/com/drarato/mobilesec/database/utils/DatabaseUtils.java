/*
 * Maps Databasable classes to SQLite tables by reflection: each class exposes a public static
 * TABLE_NAME and a TABLE_COLS array of {column name, SQL type} pairs led by the autoincrement key,
 * and each column name is also a public field. Writes turn fields into ContentValues; reads build
 * objects through the public no-argument constructor and fill fields by cursor position, so cursor
 * columns must follow TABLE_COLS order. Writes that change rows clear the per-class list cache
 * that getFullList fills and the count helpers consult. Failures go through error and otherwise
 * leave null, -1 or 0 results.
 */
package com.drarato.mobilesec.database.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.drarato.mobilesec.CMCConfig;
import com.drarato.mobilesec.database.databasable.Databasable;
import com.drarato.mobilesec.database.helper.DatabaseHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseUtils {
    /**
     * One cached list per class, the whole table as getFullList reads it with no selection or
     * order, cleared by every write that changes rows.
     */
    private static Map<Class<?>, List<?>> tableCache = new HashMap<Class<?>, List<?>>();

    /**
     * Throws only in DEV_MODE; otherwise it does nothing, and every caller goes on with whatever
     * null or default value it holds, which is why most methods below check for null or return -1
     * right after calling it.
     */
    public static void error(String msg) {
        if (CMCConfig.DEV_MODE) {
            throw new RuntimeException(msg);
        }
    }

    /**
     * Reads the public static TABLE_NAME field. If the field is missing and DEV_MODE is off,
     * tableNameField stays null, so the get in the second try throws, is caught, and the method
     * returns null.
     */
    public static String getTableName(Class<?> cls) {
        Field tableNameField = null;
        try {
            tableNameField = cls.getField("TABLE_NAME");
        } catch (Exception e) {
            error("Cannot get table name for " + cls.getName());
        }
        String tableName = null;
        try {
            tableName = (String) tableNameField.get(cls);
        } catch (Exception e) {
            error("Cannot get table name for " + cls.getName());
        }

        return tableName;
    }

    /**
     * TABLE_COLS holds rows of {column name, SQL type}, and its first row must be the key declared
     * as INTEGER PRIMARY KEY AUTOINCREMENT; index 0 is treated as the primary key by every insert,
     * update and delete below.
     */
    public static String[][] getTableColumns(Class<?> cls) {
        Field tableColsField = null;
        try {
            tableColsField = cls.getField("TABLE_COLS");
        } catch (Exception e) {
            error("Cannot get table columns for " + cls.getName());
        }
        String[][] tableCols = null;
        try {
            tableCols = (String[][]) tableColsField.get(cls);
        } catch (Exception e) {
            error("Cannot get table columns for " + cls.getName());
        }

        if (tableCols.length == 0) {
            error("Bad table columns of " + cls.getName());
        } else if (!tableCols[0][1].equals("INTEGER PRIMARY KEY AUTOINCREMENT")) {
            error("Bad primary key of " + cls.getName());
        }

        return tableCols;
    }

    /**
     * Returns false only when the name or columns could not be read; an execSQL failure goes to
     * error and the result is left true.
     */
    public static boolean createTable(SQLiteDatabase db, Class<?> cls) {
        boolean result = true;
        String tableName = getTableName(cls);
        String[][] tableCols = getTableColumns(cls);

        if (tableName != null && tableCols != null) {
            // Each column adds ", name TYPE", and substring(2) strips the leading ", ". For
            // {{"_id","INTEGER PRIMARY KEY AUTOINCREMENT"},{"title","TEXT"}} and table "notes"
            // this runs "CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT);".
            StringBuilder rows = new StringBuilder();
            for (String[] col : tableCols) {
                rows.append(", " + col[0] + " " + col[1]);
            }

            String sql = "CREATE TABLE %s (%s);";
            try {
                db.execSQL(String.format(sql, tableName, rows.toString().substring(2)));
            } catch (SQLException e) {
                error("Cannot create table '" + tableName + "'");
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Only drops the table, with IF EXISTS so a missing table is not an error; it does not
     * recreate it. The result is true whenever the table name was found, even if the drop reported
     * an error.
     */
    public static boolean upgradeTable(SQLiteDatabase db, Class<?> cls) {
        boolean result = false;
        String tableName = getTableName(cls);

        if (tableName != null) {
            String sql = "DROP TABLE IF EXISTS %s;";
            try {
                db.execSQL(String.format(sql, tableName));
            } catch (SQLException e) {
                error("Cannot drop table '" + tableName + "'");
            }
            result = true;
        }

        return result;
    }

    public static ContentValues toContentValues(Databasable item) {
        String[][] tableCols = getTableColumns(item.getClass());
        if (tableCols == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        // Starts at 1 so the key column is left out; SQLite assigns it on insert, and an update
        // does not rewrite it.
        for (int i = 1; i < tableCols.length; i++) {
            String[] col = tableCols[i];
            try {
                Field field = item.getClass().getField(col[0]);
                Class<?> cls = field.getType();

                // Each primitive field type picks the matching typed put. Any other type is cast
                // to String, so a field of another type fails the cast and is reported through
                // error, and that column is left out of the values.
                if (cls.equals(Boolean.TYPE)) {
                    values.put(col[0], (Boolean) field.get(item));
                } else if (cls.equals(Byte.TYPE)) {
                    values.put(col[0], (Byte) field.get(item));
                } else if (cls.equals(Double.TYPE)) {
                    values.put(col[0], (Double) field.get(item));
                } else if (cls.equals(Float.TYPE)) {
                    values.put(col[0], (Float) field.get(item));
                } else if (cls.equals(Integer.TYPE)) {
                    values.put(col[0], (Integer) field.get(item));
                } else if (cls.equals(Long.TYPE)) {
                    values.put(col[0], (Long) field.get(item));
                } else if (cls.equals(Short.TYPE)) {
                    values.put(col[0], (Short) field.get(item));
                } else {
                    values.put(col[0], (String) field.get(item));
                }
            } catch (Exception e) {
                error("Cannot get value for field '" + col[0] + "'");
            }
        }

        return values;
    }

    /**
     * Fills every TABLE_COLS field, key included, from cursor column i, so the cursor must have
     * been built with its columns in TABLE_COLS order, as a null column list gives. Returns false
     * only when the columns cannot be read.
     */
    @SuppressLint("DefaultLocale")
    public static boolean inflateRow(Cursor cursor, Databasable item) {
        boolean result = false;
        String[][] tableCols = getTableColumns(item.getClass());
        if (tableCols == null) {
            return result;
        }

        for (int i = 0; i < tableCols.length; i++) {
            String[] col = tableCols[i];
            try {
                Field field = item.getClass().getField(col[0]);
                // Fields that are neither primitive nor String are skipped and keep their
                // constructor values.
                if (field.getType().isPrimitive() || field.getType().equals(String.class)) {
                    // The getter name comes from the field type: int becomes getInt, long becomes
                    // getLong and String becomes getString. It is found and invoked on the cursor
                    // by reflection with the column index.
                    String type = field.getType().getSimpleName();
                    type = type.substring(0, 1).toUpperCase() + type.substring(1);
                    Method getter = cursor.getClass().getMethod("get" + type, int.class);
                    field.set(item, getter.invoke(cursor, i));
                }
            } catch (Exception e) {
                error("Cannot get value for field '" + col[0] + "'");
            }
        }

        return true;
    }

    /**
     * Query method that adds object to list from last to first
     */
    public static List<?> query(Context context, Class<?> cls, String[] columns, String selection, String[] selectionArgs,
                                String groupBy, String having, String orderBy) {
        return query(context, cls, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    /**
     * Returns null when the table name or columns cannot be read, and an empty list when the query
     * has no rows. The class needs a public no-argument constructor, and instances that are not
     * Databasable are skipped.
     */
    public static List<?> query(Context context, Class<?> cls, String[] columns, String selection, String[] selectionArgs,
                                String groupBy, String having, String orderBy, String limit) {
        List<Object> result = null;
        String tableName = getTableName(cls);
        String[][] tableCols = getTableColumns(cls);

        if (tableName != null && tableCols != null) {
            result = new ArrayList<Object>();

            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            Cursor cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

            try {
                Constructor<?> constructor = cls.getConstructor();

                // Walking from the last row back to the first reverses the cursor order: a cursor
                // yielding ids 1, 2, 3 gives the list [3, 2, 1].
                if (cursor.moveToLast()) {
                    Object item = constructor.newInstance();
                    if (item instanceof Databasable) {
                        Databasable newItem = (Databasable) item;
                        inflateRow(cursor, newItem);
                        result.add(newItem);
                    }
                }

                while (cursor.moveToPrevious()) {
                    Object item = constructor.newInstance();
                    if (item instanceof Databasable) {
                        Databasable newItem = (Databasable) item;
                        inflateRow(cursor, newItem);
                        result.add(newItem);
                    }
                }
            } catch (Exception e) {
                error("Cannot create object of type " + cls.getName() + " with null constructor");
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    public static Databasable queryLast(Context context, Class<?> cls, String[] columns, String selection,
                                        String[] selectionArgs, String groupBy, String having, String orderBy) {
        return queryLast(context, cls, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    /**
     * Returns null when the table cannot be read, when construction fails, or when the class is
     * not Databasable. The early return inside try still closes the cursor through finally.
     */
    public static Databasable queryLast(Context context, Class<?> cls, String[] columns, String selection,
                                        String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        Databasable result = null;
        String tableName = getTableName(cls);
        String[][] tableCols = getTableColumns(cls);

        if (tableName != null && tableCols != null) {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            Cursor cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

            try {
                Constructor<?> constructor = cls.getConstructor();

                // Only the cursor's first row is read, and no rows gives null.
                if (!cursor.moveToFirst())
                    return null;
                Object item = constructor.newInstance();
                if (item instanceof Databasable) {
                    result = (Databasable) item;
                    inflateRow(cursor, result);
                }
            } catch (Exception e) {
                error("Cannot create object of type " + cls.getName() + " with null constructor");
                result = null;
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The key field named by TABLE_COLS[0][0] must be a long. The row id from db.insert, or -1
     * when the insert fails, is written back into that field before the result is checked, and the
     * cache is cleared only on success.
     */
    public static long insert(Context context, Databasable item) {
        Class<?> cls = item.getClass();
        String tableName = getTableName(cls);
        String[][] tableCols = getTableColumns(cls);

        long result = -1;
        if (tableName != null && tableCols != null) {
            try {
                Field field = cls.getField(tableCols[0][0]);
                if (field.getType().equals(Long.TYPE)) {
                    SQLiteDatabase db = DatabaseHelper
                            .getWritableDatabase(context);
                    // The key column is passed as the null-column hack, so a row whose values are
                    // otherwise empty can still be inserted.
                    result = db.insert(tableName, tableCols[0][0], toContentValues(item));
                    field.set(item, result);
                } else {
                    error("Primary key field is not a 'long' variable");
                    return result;
                }
            } catch (Exception e) {
                error("Cannot get/set primary key value when inserting row");
                return -1;
            }

            if (result != -1) {
                invalidateListCache(cls);
            }
        }

        return result;
    }

    /**
     * Takes the class, table and key field from the first item, so all items are expected to share
     * that class. Returns 0 for an empty list, -1 when setup fails, and otherwise the number of
     * rows inserted.
     */
    public static int insert(Context context, List<?> items) {
        int result = 0;
        if (items.isEmpty()) {
            return result;
        }

        Class<?> cls = items.get(0).getClass();
        String tableName = getTableName(cls);
        String[][] tableCols = getTableColumns(cls);

        if (tableName == null || tableCols == null) {
            return -1;
        }

        Field field;
        try {
            field = cls.getField(tableCols[0][0]);
        } catch (Exception e) {
            error("Cannot get primary key field");
            return -1;
        }
        if (!field.getType().equals(Long.TYPE)) {
            error("Primary key field is not a 'long' variable");
            return -1;
        }

        SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
        // All inserts run in one transaction. It is always marked successful, so rows that did
        // insert are committed even when others failed or were skipped.
        db.beginTransaction();

        for (Object item : items) {
            if (!(item instanceof Databasable)) {
                error("Item need to be inserted is not an instance of 'Databasable'");
                continue;
            }
            try {
                long res = db.insert(tableName, tableCols[0][0],
                        toContentValues((Databasable) item));
                if (res != -1) {
                    // Only successful inserts write their new id back and are counted; a failed
                    // item keeps its old key value.
                    field.set(item, res);
                    result++;
                }
            } catch (Exception e) {
                error("Cannot set primary key value when inserting row");
            }
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        if (result != 0) {
            invalidateListCache(cls);
        }

        return result;
    }

    /**
     * Matches the row by its key. For an item with _id 7 this runs update with where "_id=?" and
     * args ["7"]. Returns the number of rows changed, or -1 when the key field cannot be read or
     * is not a long.
     */
    public static int update(Context context, Databasable item) {
        Class<?> cls = item.getClass();
        String tableName = getTableName(cls);
        String[][] tableCols = getTableColumns(cls);

        int result = -1;
        if (tableName != null && tableCols != null) {
            Field field;
            try {
                field = cls.getField(tableCols[0][0]);
            } catch (Exception e) {
                error("Cannot get primary key field");
                return -1;
            }
            if (field.getType().equals(Long.TYPE)) {
                try {
                    SQLiteDatabase db = DatabaseHelper
                            .getWritableDatabase(context);
                    result = db.update(tableName, toContentValues(item), String
                                    .format("%s=?", tableCols[0][0]),
                            new String[]{String.valueOf(field.get(item))});
                } catch (Exception e) {
                    error("Cannot get primary key value when updating row");
                    return -1;
                }
            } else {
                error("Primary key field is not a 'long' variable");
                return result;
            }

            if (result != 0) {
                invalidateListCache(cls);
            }
        }

        return result;
    }

    /**
     * Passes the where clause and values straight to SQLite, then clears the cache when any row
     * changed; -1 only when the table name cannot be read.
     */
    public static int update(Context context, Class<?> cls, ContentValues values,
                             String whereClause, String[] whereArgs) {
        String tableName = getTableName(cls);
        if (tableName == null) {
            return -1;
        }

        SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
        int result = db.update(tableName, values, whereClause, whereArgs);

        if (result != 0) {
            invalidateListCache(cls);
        }

        return result;
    }

    /**
     * Deletes by key in the same way as update: _id 7 gives "_id=?" with ["7"]. Returns the rows
     * removed, 0 when no row had that key, or -1 when the key field is unusable.
     */
    public static int delete(Context context, Databasable item) {
        Class<?> cls = item.getClass();
        String tableName = getTableName(cls);
        String[][] tableCols = getTableColumns(cls);

        int result = -1;
        if (tableName != null && tableCols != null) {
            Field field;
            try {
                field = cls.getField(tableCols[0][0]);
            } catch (Exception e) {
                error("Cannot get primary key field");
                return -1;
            }
            if (field.getType().equals(Long.TYPE)) {
                try {
                    SQLiteDatabase db = DatabaseHelper
                            .getWritableDatabase(context);
                    result = db.delete(tableName, String.format("%s=?",
                            tableCols[0][0]), new String[]{String.valueOf(field.get(item))});
                } catch (Exception e) {
                    error("Cannot get primary key value when deleting row");
                    return -1;
                }
            } else {
                error("Primary key field is not a 'long' variable");
                return result;
            }

            if (result != 0) {
                invalidateListCache(cls);
            }
        }

        return result;
    }

    public static int delete(Context context, Class<?> cls, String whereClause, String[] whereArgs) {
        String tableName = getTableName(cls);
        if (tableName == null) {
            return -1;
        }

        SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
        // A null where clause becomes "1" so that every row is deleted and SQLite still returns
        // the count of rows removed.
        int result = db.delete(tableName, whereClause == null ? "1" : whereClause, whereArgs);

        if (result != 0) {
            invalidateListCache(cls);
        }

        return result;
    }

    /**
     * The cached list is the same object on every hit and is not copied, so a caller that changes
     * it changes what later callers see until the next write clears it. The list is in reverse
     * cursor order, as query builds it.
     */
    public static <T> List<T> getFullList(Context context, Class<T> cls, String selection, String orderby) {
        List<?> result;
        // Only the whole table (no selection, no orderby) is cached; a filtered or ordered call
        // always queries.
        boolean whole = selection == null && orderby == null;
        if (whole && tableCache.containsKey(cls)) {
            result = tableCache.get(cls);
        } else {
            result = DatabaseUtils.query(context, cls, null, selection, null, null, null, orderby);
            if (whole)
                tableCache.put(cls, result);
        }
        return (List<T>) result;
    }

    /**
     * Runs the query only when the class has a cached list and returns 0 otherwise. selection is a
     * complete SQL statement, and the result is the number of rows it returns, not a value read
     * from them: "SELECT * FROM t WHERE x=1" matching 4 rows gives 4, but a COUNT(*) query gives
     * 1.
     */
    public static int getCounterSelection(Context context, Class<?> cls, String selection) {
        if (tableCache.containsKey(cls)) {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            Cursor cursor = db.rawQuery(selection, null);
            if (cursor.moveToFirst()) {
                int count = cursor.getCount();
                cursor.close();
                return count;
            } else {
                cursor.close();
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Always queries and never touches the cache; the list comes back in reverse cursor order,
     * like query.
     */
    public static <T> List<T> getSelectionList(Context context, Class<T> cls, String selection, String orderby) {
        List<?> result = DatabaseUtils.query(context, cls, null, selection, null, null, null, orderby);

        return (List<T>) result;
    }

    /**
     * selection is a complete SQL statement for rawQuery. Only its first row is read, and its
     * columns must follow TABLE_COLS order for inflateRow to put values in the right fields.
     * Returns null when there are no rows or construction fails.
     */
    public static Databasable querySelection(Context context, Class<?> cls, String selection) {
        Databasable result = null;
        String tableName = getTableName(cls);
        String[][] tableCols = getTableColumns(cls);

        if (tableName != null && tableCols != null) {
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            Cursor cursor = db.rawQuery(selection, null);

            try {
                if (cursor.moveToFirst()) {
                    Constructor<?> constructor = cls.getConstructor();

                    Object item = constructor.newInstance();
                    if (item instanceof Databasable) {
                        result = (Databasable) item;
                        inflateRow(cursor, result);
                    }
                }
            } catch (Exception e) {
                error("Query selection error " + e.toString());
                result = null;
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Called by each write that changed rows, so the next whole-table getFullList reads the table
     * again.
     */
    public static void invalidateListCache(Class<?> cls) {
        tableCache.remove(cls);
    }

    public static int getListCount(Context context, Class<?> cls) {
        // Stays -1 when the COUNT query returns no row.
        int cnt = -1;
        // With a cached list this is the size of that list, the whole table as getFullList cached
        // it. Otherwise it is COUNT(*) of the table.
        if (tableCache.containsKey(cls)) {
            List<?> list = tableCache.get(cls);
            cnt = list.size();
        } else {
            String sql = String.format("SELECT COUNT(*) FROM %s ;", getTableName(cls));
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                cnt = cursor.getInt(0);
            }
            cursor.close();
        }
        return cnt;
    }

    /**
     * Unlike getListCount, this asks the database only when a cached list exists and returns 0
     * otherwise: a table of 12 rows gives 12 after getFullList has cached it and 0 before.
     */
    public static int getListSize(Context context, Class<?> cls) {
        int cnt = 0;
        if (tableCache.containsKey(cls)) {
            String sql = String.format("SELECT COUNT(*) FROM %s ;", getTableName(cls));
            SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                cnt = cursor.getInt(0);
            }
            cursor.close();
        }
        return cnt;
    }
}
