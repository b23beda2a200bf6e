/*
 * Base SQLiteOpenHelper that caches one readable and one writable database handle, reopens either
 * one once it has been closed, and closes both in close().
 */
package com.kwad.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DBHelper extends SQLiteOpenHelper {
    /**
     * Static and shared by every subclass: the constructor reads both fields when it runs, so a
     * subclass must set them first; SQLiteOpenHelper rejects a version below 1.
     */
    protected static int DATABASE_VERSION = -1;
    protected static String DATABASE_NAME;

    private SQLiteDatabase readableDB;
    private SQLiteDatabase writableDB;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The first handle obtained is cached and returned on later calls; one closed meanwhile is
     * replaced by a reopened one.
     */
    protected SQLiteDatabase getReadableDB() {
        if (readableDB == null) {
            readableDB = getReadableDatabase();
        } else if (!readableDB.isOpen()) {
            readableDB = getReadableDatabase();
        }
        return readableDB;
    }

    protected SQLiteDatabase getWritableDB() {
        if (writableDB == null) {
            writableDB = getWritableDatabase();
        } else if (!writableDB.isOpen()) {
            writableDB = getWritableDatabase();
        }
        return writableDB;
    }

    @Override
    public void close() {
        if (readableDB != null && readableDB.isOpen()) {
            readableDB.close();
        }
        // Nulling both handles makes the next getter call fetch a new handle instead of testing a
        // stale reference.
        readableDB = null;

        if (writableDB != null && writableDB.isOpen()) {
            writableDB.close();
        }
        writableDB = null;

        super.close();
    }
}
