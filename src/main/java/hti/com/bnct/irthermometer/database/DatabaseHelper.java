/*
 * Defines the single collect table and opens the app's SQLite file at schema version 1, creating
 * the table the first time the database is opened.
 */
package hti.com.bnct.irthermometer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "IR_DATABASE.db";
    public static final String TABLE_COLLECT_NAME = "TABLE_COLLECT";
    public static final String TABLE_COLLECT_COLUMN_ID = "_ID";
    public static final String TABLE_COLLECT_COLUMN_VALUE = "_VALUE";
    public static final String TABLE_COLLECT_COLUMN_UNIT = "_UNIT";
    public static final String TABLE_COLLECT_COLUMN_MAC = "_MAC";
    public static final String TABLE_COLLECT_COLUMN_TIME = "_TIME";
    /**
     * Value and time are TEXT columns, so callers store numbers as strings, and because _ID uses
     * AUTOINCREMENT the ids of deleted rows are not reused.
     */
    private static final String CREATE_TABLE_COLLECT = "CREATE TABLE IF NOT EXISTS " + TABLE_COLLECT_NAME
            + " (" + TABLE_COLLECT_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + TABLE_COLLECT_COLUMN_VALUE + " TEXT,"
            + TABLE_COLLECT_COLUMN_UNIT + " INTEGER,"
            + TABLE_COLLECT_COLUMN_MAC + " TEXT,"
            + TABLE_COLLECT_COLUMN_TIME + " TEXT" + ")";

    public DatabaseHelper(Context context){
        // A null cursor factory selects the default cursor, and onCreate runs only when the
        // database file does not yet exist.
        super(context, DATABASE_NAME, null, 1);
    }
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_COLLECT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
