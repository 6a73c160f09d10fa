/*
 * Wraps an Android Cursor so that rows are read by column name. getString throws
 * IllegalArgumentException for a column the result does not have, and close releases the
 * underlying cursor.
 */
package jp.co.albetro.faceapp.common.Data.DB.Base;

import android.database.Cursor;

/**
 * A cursor read by column name.
 */
public class BaseCursor {

    private final Cursor cursor;

    public BaseCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    public String getString(String columnName) {
        return cursor.getString(cursor.getColumnIndexOrThrow(columnName));
    }

    public void close() {
        cursor.close();
    }
}
