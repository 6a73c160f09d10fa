/*
 * Gives one table its own SQLite file, named tableName.db, which is created on first open with an
 * autoincrement _id followed by the given columns. Callers must call open before insert, deleteAll
 * or selectAll, and close when done. Rows come back in _id order, which is the order they were
 * inserted.
 */
package jp.co.albetro.faceapp.common.Data.DB.Base;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One table in an SQLite database of its own, named after the table.
 */
public class DBAdapter {

    private final String tableName;
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public DBAdapter(Context context, final String tableName, final String[] columnNames, final String[] columnTypes) {
        this.tableName = tableName;
        this.helper = new SQLiteOpenHelper(context, tableName + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The two arrays are paired by index. For example, table t with columns {a} and
                // types {TEXT} yields CREATE TABLE t (_id INTEGER PRIMARY KEY AUTOINCREMENT, a
                // TEXT).
                StringBuilder sql = new StringBuilder("CREATE TABLE " + tableName + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
                for (int i = 0; i < columnNames.length; i++) {
                    sql.append(", ").append(columnNames[i]).append(" ").append(columnTypes[i]);
                }
                db.execSQL(sql.append(")").toString());
            }

            // The version is fixed at 1 in the constructor, so the schema is never upgraded here.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        // Opens the file, or creates it; onCreate above runs only when the file is new.
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public long insert(ContentValues values) {
        // Returns the new row's _id, or -1 if the insert fails.
        return db.insert(tableName, null, values);
    }

    public int deleteAll() {
        // A null where-clause deletes every row; the method returns how many were removed.
        return db.delete(tableName, null, null);
    }

    public BaseCursor selectAll() {
        return new BaseCursor(db.query(tableName, null, null, null, null, null, "_id"));
    }
}
