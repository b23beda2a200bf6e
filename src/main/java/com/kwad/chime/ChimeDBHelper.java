/*
 * Stores chimes in a single SQLite table and converts rows to and from Chime objects, keeping
 * lazily opened readable and writable handles that each method refreshes before use. Saving
 * reschedules the chime's next alarm and sends a UI refresh broadcast with the local id. Deletes
 * are mirrored to FirebaseDBHelper when App.canCloudSync() is true, and some also drop
 * notification channels. A chime is addressed either by its local integer _id or by its
 * cloud_object_id, and saveChime uses the latter to merge an incoming cloud copy into an existing
 * row instead of inserting a duplicate.
 */
package com.kwad.chime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.kwad.utils.FuzzyBoolean;
import com.kwad.utils.KwadLogger;

import java.util.ArrayList;
import java.util.List;

public class ChimeDBHelper extends SQLiteOpenHelper {
    
    /**
     * Returns one process-wide helper; it keeps the application context rather than the caller's,
     * so an Activity passed in is not retained by the static field.
     */
    public static ChimeDBHelper getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new ChimeDBHelper(c.getApplicationContext());
        }
        return sInstance;
    }
    /**
     * Already contains every column that onUpgrade adds, so fresh installs never run the ALTER
     * statements. cloud_object_id is UNIQUE, but SQLite lets several rows hold NULL there, so
     * chimes without a cloud id do not collide.
     */
    private static final String CHIME_TABLE_CREATE =
            "CREATE TABLE chimes (" +
                    "_id INTEGER PRIMARY KEY, " +
                    "chime_name VARCHAR, " +
                    "enabled BIT, " +
                    "logic STRING NOT NULL, " +
                    "has_ringtone BIT DEFAULT 0, " +
                    "ringtone VARCHAR, " +
                    "vibrate SMALLINT, " +
                    "is_persistent SMALLINT, " +
                    "led_on SMALLINT DEFAULT 2, " +
                    "stream_type INTEGER DEFAULT 4, " +
                    "stream_adjustment_mode INTEGER DEFAULT 0, " +
                    "stream_adjustment_percentage INTEGER DEFAULT 50, " +
                    "show_notification SMALLINT DEFAULT 2, " +
                    "skip_until_ms SMALLINT DEFAULT 0, " +
                    "cloud_object_id VARCHAR UNIQUE" +
                    ");";
    private static final String CHIME_TABLE_NAME = "chimes";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases; any new column
     * must go both into CHIME_TABLE_CREATE and into a new case there.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "chime_db";
    static final String COL_NAME_CHIME_ID = "_id";
    private static final String COL_NAME_CHIME_NAME = "chime_name";
    private static final String COL_NAME_IS_ENABLED = "enabled";
    private static final String COL_NAME_LOGIC = "logic";
    private static final String COL_NAME_HAS_CUSTOM_RINGTONE = "has_ringtone";
    private static final String COL_NAME_RINGTONE_URI_STRING = "ringtone";
    private static final String COL_NAME_SHOULD_VIBRATE = "vibrate";
    private static final String COL_NAME_IS_PERSISTENT = "is_persistent";
    private static final String COL_NAME_NOTIFICATION_LED_ON = "led_on";
    private static final String COL_NAME_STREAM_TYPE = "stream_type";
    private static final String COL_NAME_STREAM_ADJUSTMENT_MODE = "stream_adjustment_mode";
    private static final String COL_NAME_STREAM_ADJUSTMENT_PERCENTAGE = "stream_adjustment_percentage";
    private static final String COL_NAME_SHOW_NOTIFICATION = "show_notification";
    private static final String COL_NAME_SKIP_UNTIL_MS = "skip_until_ms";
    private static final String COL_NAME_CLOUD_OBJECT_ID = "cloud_object_id";
    private static ChimeDBHelper sInstance;

    /**
     * Written to the ringtone column when a chime has a custom ringtone but no URI, so the row
     * records a silent choice instead of a null.
     */
    static final String SILENT_RINGTONE = "kwad chime silent custom ringtone";

    private SQLiteDatabase readableDB;
    private SQLiteDatabase writableDB;

    private ChimeDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CHIME_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // cases fall through so older schemas receive every later column
        switch (oldVersion) {
            // Upgrading from version 1 runs both ALTERs here and then the case 2 ALTER, adding
            // three columns; from version 2 only skip_until_ms is added. A later version needs its
            // case appended last, with no break.
            case 1:
                db.execSQL("ALTER TABLE " + CHIME_TABLE_NAME + " ADD stream_adjustment_mode INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + CHIME_TABLE_NAME + " ADD stream_adjustment_percentage INTEGER DEFAULT 50");
            case 2:
                db.execSQL("ALTER TABLE " + CHIME_TABLE_NAME + " ADD skip_until_ms INTEGER DEFAULT 0");
        }
    }

    /**
     * Walks the cursor by position with closeCursor false, so the cursor stays open for the whole
     * loop and is closed once here; an empty table yields an empty list.
     */
    List<Chime> getAllChimes() {
        Cursor c = getAllChimesCursor();
        List<Chime> chimes = new ArrayList<>();

        for (int i = 0; i < c.getCount(); i++) {
            chimes.add(this.extractChime(c, i, false));
        }

        c.close();
        return chimes;
    }

    /**
     * Distinct select over all columns, which include the primary key, so no rows are collapsed;
     * rows come back sorted by name. The caller owns the returned cursor and must close it.
     */
    Cursor getAllChimesCursor() {
        checkReadableDB();
        Cursor cursor = readableDB.query(true,
                CHIME_TABLE_NAME,
                null,
                null,
                null,
                null,
                null,
                COL_NAME_CHIME_NAME + " ASC",
                null);
        KwadLogger.d("all chime cursor has " + cursor.getCount());
        return cursor;
    }

    /**
     * Opens the handle on first use and again after close() or any other close, so callers can
     * query the field directly afterwards.
     */
    private void checkReadableDB() {
        if (readableDB == null) {
            readableDB = getReadableDatabase();
        } else if (!readableDB.isOpen()) {
            readableDB = getReadableDatabase();
        }
    }

    private void checkWritableDB() {
        if (writableDB == null) {
            writableDB = this.getWritableDatabase();
        } else if (!writableDB.isOpen()) {
            writableDB = getWritableDatabase();
        }
    }

    /**
     * Matching on the primary key yields zero or one row, so this is true exactly when the id is
     * stored.
     */
    boolean chimeExists(int id) {
        checkReadableDB();
        try (Cursor c = readableDB.query(CHIME_TABLE_NAME,
                null,
                COL_NAME_CHIME_ID + "=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null)) {
            return c.getCount() == 1;
        }
    }

    boolean chimeExists(String firebaseId) {
        // Returns false without querying rather than binding a null selection argument; saveChime
        // relies on this to send chimes without a cloud id down the insert path.
        if (firebaseId == null) return false;

        checkReadableDB();
        try (Cursor c = readableDB.query(CHIME_TABLE_NAME,
                null,
                COL_NAME_CLOUD_OBJECT_ID + "=?",
                new String[]{firebaseId},
                null,
                null,
                null)) {
            return c.getCount() == 1;
        }
    }

    /**
     * Every exit closes the cursor: the two early returns close it explicitly, and extractChime
     * closes it because closeCursor is true. An unknown id, including -1 from a failed insert,
     * returns null.
     */
    Chime getChime(int id) {
        checkReadableDB();
        Cursor c = readableDB.query(CHIME_TABLE_NAME,
                null,
                COL_NAME_CHIME_ID + "=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null);

        if (c.getCount() > 1) {
            KwadLogger.e("found more than one chime entry in the table.");
            c.close();
            return null;
        }

        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        return extractChime(c, 0, true);
    }

    Chime getChime(String firebaseID) {
        if (firebaseID == null || firebaseID.trim().isEmpty()) return null;

        checkReadableDB();

        try (Cursor cursor = readableDB.query(CHIME_TABLE_NAME,
                null,
                COL_NAME_CLOUD_OBJECT_ID + "=?",
                new String[]{firebaseID},
                null,
                null,
                null)) {
            if (cursor.getCount() == 0) {
                return null;
            }

            if (cursor.getCount() > 1) {
                throw new IllegalStateException("multiple Chimes with same cloudId");
            }

            return extractChime(cursor, 0, true);
        }

    }

    /**
     * Positions the cursor at index, falling back to the first row when the index is out of range;
     * for example index 5 on a three-row cursor reads row 0.
     */
    private Chime extractChime(Cursor c, int index, boolean closeCursor) {
        if (!c.moveToPosition(index)) {
            c.moveToFirst();
        }
        return extractChime(c, closeCursor);
    }
    /**
     * Reads the cursor's current row by column name, so it needs a cursor carrying all table
     * columns but does not depend on their order.
     */
    static Chime extractChime(Cursor c, boolean closeCursor) {
        Chime chime = new Chime(c.getInt(c.getColumnIndex(COL_NAME_CHIME_ID)));

        // A row with no name yields a fresh Chime from the no-argument constructor, so the id read
        // above is dropped.
        if (c.getString(c.getColumnIndex(COL_NAME_CHIME_NAME)) == null) {
            if (closeCursor) c.close();
            return new Chime();
        }
        chime.setName(c.getString(c.getColumnIndex(COL_NAME_CHIME_NAME)));
        chime.setEnabled(c.getInt(c.getColumnIndex(COL_NAME_IS_ENABLED)) == 1);
        chime.setLogic(ChimeLogic.from(c.getString(c.getColumnIndex(COL_NAME_LOGIC))));
        // When has_ringtone is not 1 the stored ringtone string is ignored and the chime keeps
        // whatever ringtone its constructor set.
        if (c.getInt(c.getColumnIndex(COL_NAME_HAS_CUSTOM_RINGTONE)) == 1) {
            chime.setRingtone(c.getString(c.getColumnIndex(COL_NAME_RINGTONE_URI_STRING)));
        }
        chime.setVibrate(FuzzyBoolean.getFuzzy(c.getInt(c.getColumnIndex(COL_NAME_SHOULD_VIBRATE))));
        chime.setPersistence(FuzzyBoolean.getFuzzy(c.getInt(c.getColumnIndex(COL_NAME_IS_PERSISTENT))));
        chime.setNotificationLed(FuzzyBoolean.getFuzzy(c.getInt(c.getColumnIndex(COL_NAME_NOTIFICATION_LED_ON))));
        chime.setStreamType(c.getInt(c.getColumnIndex(COL_NAME_STREAM_TYPE)));
        chime.setStreamAdjustmentMode(c.getInt(c.getColumnIndex(COL_NAME_STREAM_ADJUSTMENT_MODE)));
        chime.setStreamAdjustmentPercentage(c.getInt(c.getColumnIndex(COL_NAME_STREAM_ADJUSTMENT_PERCENTAGE)));
        chime.setShowNotification(FuzzyBoolean.getFuzzy(c.getInt(c.getColumnIndex(COL_NAME_SHOW_NOTIFICATION))));
        chime.setSkippedUntil(c.getLong(c.getColumnIndex(COL_NAME_SKIP_UNTIL_MS)));

        chime.setFirebaseID(c.getString(c.getColumnIndex(COL_NAME_CLOUD_OBJECT_ID)));

        if (closeCursor) c.close();
        return chime;
    }

    void saveChime(Chime chime) {
        // With cloud sync on and a cloud id present, the stored row with that id is compared to
        // the chime; if equal, the method returns before writing, rescheduling or broadcasting. A
        // chime without a cloud id is only logged and still saved.
        if (App.canCloudSync()) {
            String firebaseID = chime.getFirebaseID();
            if (firebaseID == null) {
                KwadLogger.d("Cloud sync enabled, but Chime #" + chime.getId() + " doesn't have a Firebase ID");
            } else {
                Chime updatedChime = getChime(chime.getFirebaseID());
                if (chime.equals(updatedChime)) {
                    KwadLogger.v("Avoiding saving unupdated information");
                    return;
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put(COL_NAME_CHIME_NAME, chime.getName());
        values.put(COL_NAME_IS_ENABLED, chime.isEnabled());
        values.put(COL_NAME_LOGIC, chime.getLogic().toDbString());

        values.put(COL_NAME_HAS_CUSTOM_RINGTONE, chime.hasCustomRingtone());
        // Custom with a URI stores the URI string, custom without one stores SILENT_RINGTONE, and
        // no custom ringtone stores an empty string.
        if (chime.hasCustomRingtone()) {
            if (chime.getRingtone() == null) {
                values.put(COL_NAME_RINGTONE_URI_STRING, ChimeDBHelper.SILENT_RINGTONE);
            } else {
                values.put(COL_NAME_RINGTONE_URI_STRING, chime.getRingtone().toString());
            }
        } else {
            values.put(COL_NAME_RINGTONE_URI_STRING, "");
        }
        values.put(COL_NAME_SHOULD_VIBRATE, chime.fuzzyVibrate());
        values.put(COL_NAME_IS_PERSISTENT, chime.fuzzyPersistent());
        values.put(COL_NAME_NOTIFICATION_LED_ON, chime.fuzzyNotificationLedOn());
        values.put(COL_NAME_STREAM_TYPE, chime.getStreamType());
        values.put(COL_NAME_STREAM_ADJUSTMENT_MODE, chime.getStreamAdjustmentMode());
        values.put(COL_NAME_STREAM_ADJUSTMENT_PERCENTAGE, chime.getStreamAdjustmentPercentage());
        values.put(COL_NAME_SHOW_NOTIFICATION, chime.fuzzyShowNotification());
        values.put(COL_NAME_SKIP_UNTIL_MS, chime.getSkippedUntilMs());
        values.put(COL_NAME_CLOUD_OBJECT_ID, chime.getFirebaseID());

        int id;

        checkWritableDB();

        // existing chime
        if (chime.getId() != -1) {
            writableDB.update(CHIME_TABLE_NAME,
                    values,
                    COL_NAME_CHIME_ID + "=?",
                    new String[]{String.valueOf(chime.getId())});

            id = chime.getId();
            Utils.setNextAlarm(chime, true);            // start future alarm of this chime
        } else {           // new chime
            String firebaseID = chime.getFirebaseID();

            // A chime with no local id but a known cloud id, such as one arriving from the cloud,
            // overwrites the matching row and then takes that row's local id.
            if (chimeExists(firebaseID)) {
                writableDB.update(CHIME_TABLE_NAME, values, COL_NAME_CLOUD_OBJECT_ID + "=?", new String[]{chime.getFirebaseID()});
                Chime updatedChime = getChime(chime.getFirebaseID());
                if (updatedChime == null) {
                    KwadLogger.e("Locally updated Chime came back as null");
                    return;
                }
                id = updatedChime.getId();
                Utils.setNextAlarm(updatedChime, true);
            } else {
                // insert returns the new row id, or -1 on failure, which getChime cannot find and
                // so returns null; the long id is narrowed to int.
                Chime chimeInfo = getChime((int) writableDB.insert(CHIME_TABLE_NAME, null, values));
                if (chimeInfo == null) {
                    KwadLogger.fail("Newly inserted Chime returns null");
                    return;
                }
                id = chimeInfo.getId();
                KwadLogger.i("New chime ID: " + id);
                Utils.setNextAlarm(chimeInfo, true);
            }

        }

        ChimeBroadcastReceiver.sendRefreshUiBroadcast(id);
    }

    /**
     * Assigns a cloud id to each stored chime lacking one and pushes it through FirebaseDBHelper;
     * returns false only when cloud sync is off.
     */
    boolean saveAllChimesToFirebase() {
        if (!App.canCloudSync()) return false;
        checkWritableDB();
        ContentValues values = new ContentValues();

        List<Chime> chimes = this.getAllChimes();
        for (Chime chime : chimes) {
            if (chime.getFirebaseID() == null) {
                values.put(COL_NAME_CLOUD_OBJECT_ID, FirebaseDBHelper.getFirebaseID(chime));
                writableDB.update(CHIME_TABLE_NAME, values, COL_NAME_CHIME_ID + "=" + chime.getId(), null);

                FirebaseDBHelper.saveChime(chime);
            }
        }

        return true;
    }

    /**
     * Looks the chime up by local id and saves it through Utils.saveChime; a missing id reaches
     * the null branch below and only logs a warning.
     */
    void setChimeEnabled(int id, boolean isEnable) {
        setChimeEnabled(getChime(id), isEnable);
    }

    private void setChimeEnabled(Chime chime, boolean isEnable) {
        if (chime == null) {
            KwadLogger.w("Tried to " + (isEnable ? "enable" : "disable") + " null chime");
        } else {
            chime.setEnabled(isEnable);
            Utils.saveChime(chime);
        }
    }

    void deleteChime(int id) {
        // The cloud id is read before the local delete below, because once the row is gone its
        // cloud copy can no longer be found.
        if (App.canCloudSync()) {
            checkReadableDB();
            try (Cursor c = readableDB.query(CHIME_TABLE_NAME,
                    new String[]{COL_NAME_CLOUD_OBJECT_ID},
                    COL_NAME_CHIME_ID + "=?",
                    new String[]{String.valueOf(id)},
                    null,
                    null,
                    null)) {
                if (c != null && c.getCount() > 0) {
                    c.moveToFirst();
                    String firebaseId = c.getString(c.getColumnIndex(COL_NAME_CLOUD_OBJECT_ID));
                    if (firebaseId != null) {
                        FirebaseDBHelper.deleteChime(firebaseId);
                    }
                }
            }
        }

        checkWritableDB();
        writableDB.delete(CHIME_TABLE_NAME, COL_NAME_CHIME_ID + "=?", new String[]{String.valueOf(id)});
        NotificationHelper.deleteChimeNotificationChannel(id);
    }

    /**
     * Removes by cloud id after dismissing the chime, then broadcasts a UI refresh keyed by that
     * cloud id.
     */
    void deleteChime(String firebaseID) {
        ChimeMetadataSyncHelper.dismissChime(firebaseID);
        checkWritableDB();
        writableDB.delete(CHIME_TABLE_NAME, COL_NAME_CLOUD_OBJECT_ID + "=?", new String[]{firebaseID});
        ChimeBroadcastReceiver.sendRefreshUiBroadcast(firebaseID);
    }

    /**
     * Clears the cloud copy first when sync is on, then every local row and every chime
     * notification channel.
     */
    void deleteAllChimes() {
        if (App.canCloudSync()) {
            FirebaseDBHelper.deleteAllChimes();
        }
        checkWritableDB();
        writableDB.delete(CHIME_TABLE_NAME, null, null);
        NotificationHelper.deleteAllChimeNotificationChannels();
    }

    /**
     * Closes and nulls both cached handles so the check methods reopen them on the next query,
     * then lets SQLiteOpenHelper close its own.
     */
    @Override
    public void close() {
        if (readableDB != null) {
            readableDB.close();
            readableDB = null;
        }
        if (writableDB != null) {
            writableDB.close();
            writableDB = null;
        }
        super.close();
    }
}
