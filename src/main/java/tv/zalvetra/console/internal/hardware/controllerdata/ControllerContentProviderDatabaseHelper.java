/*
 * SQLite store for controller rows, opened through SQLiteOpenHelper and exposed as query, insert,
 * update and delete on its single table. init opens the writable database and must run before any
 * of those four calls, which otherwise meet a null database. The schema is created on first open,
 * at version 1.
 */
package tv.zalvetra.console.internal.hardware.controllerdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store of controller assignments, used when the framework's provider is not there. One
 * table, with the columns that ControllerServiceContentHelper names.
 */
public class ControllerContentProviderDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "controllerdata.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "controllers";

    /**
     * Null until init; every table call goes through this one handle.
     */
    private SQLiteDatabase database;

    public ControllerContentProviderDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * player_num and input_device_id default to -1, "unassigned", since a Bluetooth entry is
     * inserted with only its address and name.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is declared autoincrement, so SQLite never reuses a deleted id. For example, after
        // rows 1 and 2 exist, deleting row 2 and inserting a new row gives id 3.
        db.execSQL("create table " + TABLE_NAME + " ("
                + "_id integer primary key autoincrement, "
                + "player_num integer not null default -1, "
                + "input_device_descriptor text, "
                + "input_device_id integer not null default -1, "
                + "bt_address text, "
                + "bt_name text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void init() {
        database = getWritableDatabase();
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping or having clause is used; selection and selectionArgs pass straight through
        // as a parameterized where clause.
        return database.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public int update(ContentValues values, String where, String[] whereArgs) {
        // Returns the number of rows changed; a null where changes every row.
        return database.update(TABLE_NAME, values, where, whereArgs);
    }

    public int delete(String where, String[] whereArgs) {
        // Returns the number of rows removed; a null where empties the whole table.
        return database.delete(TABLE_NAME, where, whereArgs);
    }

    /**
     * The new row's id, or -1 when the insert fails.
     */
    public long insert(ContentValues values) {
        return database.insert(TABLE_NAME, null, values);
    }
}
