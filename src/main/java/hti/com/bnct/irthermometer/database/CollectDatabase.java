/*
 * Stores and reads temperature readings in the collect table through one shared instance built on
 * the application context. Each public method is synchronized and opens the writable database,
 * does one insert, query or delete, then closes it, so calls never overlap on the connection. Rows
 * are keyed by device MAC and time. select returns rows newer than a start time and
 * collect_table_clear deletes rows up to an end time, so the two boundaries split a device's rows
 * without overlap.
 */
package hti.com.bnct.irthermometer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hti.com.bnct.irthermometer.Config;
import hti.com.bnct.irthermometer.XApplication;
import hti.com.bnct.irthermometer.bean.CollectEntry;
import hti.com.bnct.irthermometer.tools.Alog;

import java.util.ArrayList;
import java.util.List;

public class CollectDatabase {
    private static CollectDatabase instance;
    private DatabaseHelper database_helper;
    private CollectDatabase(Context ctx){
        database_helper = new DatabaseHelper(ctx);
    }
    /**
     * Lazily creates the single instance on the first call, and synchronization ensures concurrent
     * first calls still build only one. The application context must be available by then.
     */
    public static synchronized CollectDatabase getInstance(){
        if (instance == null) {
            instance = new CollectDatabase(XApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Returns false for a null entry, for an unavailable database, or when SQLite reports -1 for a
     * failed insert, and true otherwise.
     */
    public  synchronized boolean insert(CollectEntry entry){
        if (entry == null){
            return false;
        }
        SQLiteDatabase db = database_helper.getWritableDatabase();
        if (db == null){
            return false;
        }
        ContentValues contentValues = new ContentValues();
        // Value and time are written as decimal text because those columns are TEXT, and select
        // parses them back with Float.valueOf and Long.valueOf.
        contentValues.put(DatabaseHelper.TABLE_COLLECT_COLUMN_VALUE, String.valueOf(entry.getValue()));
        // The unit is stored as its enum ordinal, so reordering Config.Unit would change what
        // existing rows mean.
        contentValues.put(DatabaseHelper.TABLE_COLLECT_COLUMN_UNIT,entry.getUnit().ordinal());
        contentValues.put(DatabaseHelper.TABLE_COLLECT_COLUMN_MAC,entry.getMac());
        contentValues.put(DatabaseHelper.TABLE_COLLECT_COLUMN_TIME,String.valueOf(entry.getTime()));
        long result = db.insert(DatabaseHelper.TABLE_COLLECT_NAME, null, contentValues);
        db.close();
        return result != -1;
    }

    public synchronized List<CollectEntry> select(String mac,long start){
        List<CollectEntry> list = new ArrayList<>();
        String[] columns = {
                DatabaseHelper.TABLE_COLLECT_COLUMN_ID,
                DatabaseHelper.TABLE_COLLECT_COLUMN_VALUE,
                DatabaseHelper.TABLE_COLLECT_COLUMN_UNIT,
                DatabaseHelper.TABLE_COLLECT_COLUMN_MAC,
                DatabaseHelper.TABLE_COLLECT_COLUMN_TIME
        };
        // The time test is a strict greater-than: with start 1000, a row at time 1000 is excluded,
        // while collect_table_clear with end 1000 would delete it.
        String selection = DatabaseHelper.TABLE_COLLECT_COLUMN_MAC+" = ?"+" AND "+DatabaseHelper.TABLE_COLLECT_COLUMN_TIME+" > ?";
        String[] selectionArgs = { mac,String.valueOf(start)};
        SQLiteDatabase db = database_helper.getWritableDatabase();
        if (db != null) {
            Cursor cursor = db.query(DatabaseHelper.TABLE_COLLECT_NAME, columns, selection, selectionArgs, null, null, null, null);
            if (cursor != null){
                while (cursor.moveToNext()){
                    CollectEntry ce = new CollectEntry();
                    // getColumnIndex returns -1 for a column absent from the cursor, and the field
                    // then keeps its default.
                    int columnIndex = cursor.getColumnIndex(DatabaseHelper.TABLE_COLLECT_COLUMN_ID);
                    if (columnIndex !=-1){
                        ce.setId(cursor.getInt(columnIndex));
                    }
                    columnIndex = cursor.getColumnIndex(DatabaseHelper.TABLE_COLLECT_COLUMN_VALUE);
                    if (columnIndex !=-1){
                        ce.setValue(Float.valueOf(cursor.getString(columnIndex)));
                    }
                    columnIndex = cursor.getColumnIndex(DatabaseHelper.TABLE_COLLECT_COLUMN_UNIT);
                    if (columnIndex !=-1){
                        // Reverses the ordinal stored by insert, and an out-of-range number throws
                        // ArrayIndexOutOfBoundsException.
                        ce.setUnit(Config.Unit.values()[cursor.getInt(columnIndex)]);
                    }
                    columnIndex = cursor.getColumnIndex(DatabaseHelper.TABLE_COLLECT_COLUMN_MAC);
                    if (columnIndex !=-1){
                        ce.setMac(cursor.getString(columnIndex));
                    }
                    columnIndex = cursor.getColumnIndex(DatabaseHelper.TABLE_COLLECT_COLUMN_TIME);
                    if (columnIndex !=-1){
                        ce.setTime(Long.valueOf(cursor.getString(columnIndex)));
                    }
                    list.add(ce);
                }
                cursor.close();
            }
            db.close();
        }
        return list;
    }

    public synchronized void collect_table_clear(String mac, long end){
        SQLiteDatabase db = database_helper.getWritableDatabase();
        if (db == null){
            return;
        }
        // Deletes this MAC's rows with time at or before end, and i, the number of rows removed,
        // is only logged.
        int i = db.delete(DatabaseHelper.TABLE_COLLECT_NAME, DatabaseHelper.TABLE_COLLECT_COLUMN_MAC + " = ?"+" AND "+DatabaseHelper.TABLE_COLLECT_COLUMN_TIME+" <= ?", new String[]{mac,String.valueOf(end)});
        Alog.e("清除数据："+i+"行");
        db.close();
    }
}
