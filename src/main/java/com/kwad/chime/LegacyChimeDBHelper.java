/*
 * Opens the legacy chime SQLite database, brings older schemas up to version 8, and reads its rows
 * as LegacyChime objects for migration. getAllChimes queries the chime table and hands each row to
 * extractChime, which copies the columns into a LegacyChime through setters whose order matters.
 * Callers then delete each converted row with markChimeConverted and finally remove the whole file
 * with deleteDatabase. One shared instance keeps separate readable and writable handles, and
 * reopens each one on demand after close has cleared it.
 */
package com.kwad.chime;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;

import com.kwad.utils.FuzzyBoolean;
import com.kwad.utils.KwadLogger;
import com.kwad.utils.Time;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds onto an open connection to the legacy chime database. Make sure to
 * call {@link #close()} when you are done with it. Only used for migration.
 */
public class LegacyChimeDBHelper extends SQLiteOpenHelper {

    /**
     * The file name passed both to SQLiteOpenHelper and to Context.deleteDatabase; the two must
     * match for the delete to remove this database.
     */
    private static final String DATABASE_NAME = "chime db";
    /**
     * Version 8 makes SQLiteOpenHelper run onUpgrade for files at versions 1 to 7 and onCreate for
     * a new file.
     */
    private static final int DATABASE_VERSION = 8;

    private static LegacyChimeDBHelper mInstance;

    /**
     * Cached handles that close sets to null, so the check methods open fresh ones.
     */
    private SQLiteDatabase readableDB, writableDB;

    /**
     * DB_TRUE and DB_FALSE are the stored forms of the BIT flags; the reader below treats only 1
     * as true.
     */
    private static final String COL_NAME_CHIME_ID = "_id",
            DB_TRUE = "1",
            DB_FALSE = "0",
            COL_NAME_IS_ENABLED = "enabled",
            COL_NAME_ENABLED_SUNDAY = "sun_on",
            COL_NAME_ENABLED_MONDAY = "mon_on",
            COL_NAME_ENABLED_TUESDAY = "tues_on",
            COL_NAME_ENABLED_WEDNESDAY = "wed_on",
            COL_NAME_ENABLED_THURSDAY = "thurs_on",
            COL_NAME_ENABLED_FRIDAY = "fri_on",
            COL_NAME_ENABLED_SATURDAY = "sat_on",
            COL_NAME_CHIME_NAME = "chime_name", COL_NAME_START_TIME = "start_time",
            COL_NAME_END_TIME = "end_time",
            COL_NAME_RUN_LENGTH = "run_length",
            COL_NAME_REPEAT_TIMEOUT = "timeout",
            COL_NAME_HAS_CUSTOM_RINGTONE = "has_ringtone",
            COL_NAME_RINGTONE_URI_STRING = "ringtone",
            COL_NAME_SHOULD_VIBRATE = "vibrate",
            COL_NAME_IS_PERSISTENT = "is_persistent",
            COL_NAME_NOTIFICATION_LED_ON = "led_on",
            COL_NAME_REPEAT_STATUS = "repeat_status",
            COL_NAME_PARSE_OBJECT_ID = "parse_object_id",
            COL_NAME_PARSE_CREATED_TIME = "parse_created_time",
            COL_NAME_TIMESTAMP = "timestamp",
            COL_NAME_STREAM_TYPE = "stream_type",
            COL_NAME_SHOW_NOTIFICATION = "show_notification",
            CHIME_TABLE_NAME = "chime";

    /**
     * The full current schema, which onUpgrade also reuses to rebuild the table, so a column added
     * here also appears in the rebuilt table. end_time defaults to -1, meaning no end is stored,
     * and run_length defaults to 480 minutes.
     */
    private static final String CHIME_TABLE_CREATE = "CREATE TABLE "
            + CHIME_TABLE_NAME + " (" + COL_NAME_CHIME_ID
            + " INTEGER PRIMARY KEY, " + COL_NAME_CHIME_NAME + " VARCHAR, "
            + COL_NAME_IS_ENABLED + " BIT, " + COL_NAME_ENABLED_SUNDAY
            + " BIT, " + COL_NAME_ENABLED_MONDAY + " BIT, "
            + COL_NAME_ENABLED_TUESDAY + " BIT, " + COL_NAME_ENABLED_WEDNESDAY
            + " BIT, " + COL_NAME_ENABLED_THURSDAY + " BIT, "
            + COL_NAME_ENABLED_FRIDAY + " BIT, " + COL_NAME_ENABLED_SATURDAY
            + " BIT, " + COL_NAME_START_TIME + " BIGINT, "
            + COL_NAME_END_TIME + " INT DEFAULT -1, "
            + COL_NAME_RUN_LENGTH + " INT DEFAULT 480, "
            + COL_NAME_REPEAT_TIMEOUT + " INT, "
            + COL_NAME_HAS_CUSTOM_RINGTONE + " BIT DEFAULT " + DB_FALSE + ", "
            + COL_NAME_RINGTONE_URI_STRING + " VARCHAR, "
            + COL_NAME_SHOULD_VIBRATE + " SMALLINT, "
            + COL_NAME_IS_PERSISTENT + " SMALLINT, "
            + COL_NAME_NOTIFICATION_LED_ON + " SMALLINT DEFAULT 2, "
            + COL_NAME_REPEAT_STATUS + " INT DEFAULT 1, "
            + COL_NAME_PARSE_OBJECT_ID + " VARCHAR UNIQUE, "
            + COL_NAME_PARSE_CREATED_TIME + " BIGINT, "
            + COL_NAME_TIMESTAMP + " BIGINT DEFAULT -1, "
            + COL_NAME_STREAM_TYPE + " INTEGER DEFAULT "
            + AudioManager.STREAM_ALARM + ", "
            + COL_NAME_SHOW_NOTIFICATION + " SMALLINT DEFAULT 2);";

    /**
     * Lazily creates one shared helper on the application context; synchronized so that two
     * threads cannot each create one.
     */
    public static synchronized LegacyChimeDBHelper getInstance() {
        if (mInstance == null)
            mInstance = new LegacyChimeDBHelper(App.getContext());
        return mInstance;
    }

    private LegacyChimeDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CHIME_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Cases fall through on purpose, so an old version runs every later step in order. For
        // example, version 2 adds the LED and ringtone columns, then the parse and timestamp
        // columns, then rebuilds the table and stops at the break.
        switch (oldVersion) {
            case 1:
                db.execSQL("ALTER TABLE " + CHIME_TABLE_NAME + " ADD "
                        + COL_NAME_REPEAT_STATUS + " INT DEFAULT 1");
                db.execSQL("ALTER TABLE " + CHIME_TABLE_NAME + " ADD "
                        + COL_NAME_RUN_LENGTH + " INT DEFAULT " + 8 * 60);
            case 2:
                db.execSQL("ALTER TABLE " + CHIME_TABLE_NAME + " ADD "
                        + COL_NAME_NOTIFICATION_LED_ON + " SMALLINT DEFAULT 2");
                db.execSQL("ALTER TABLE " + CHIME_TABLE_NAME + " ADD "
                        + COL_NAME_HAS_CUSTOM_RINGTONE + " BIT DEFAULT "
                        + DB_FALSE);
                db.execSQL("UPDATE " + CHIME_TABLE_NAME + " SET "
                        + COL_NAME_HAS_CUSTOM_RINGTONE + "='" + DB_TRUE + "'");
                // existing rows are marked as having a ringtone, so that only
                // new ones use the default
            case 3:
                db.execSQL("ALTER TABLE " + CHIME_TABLE_NAME + " ADD "
                        + COL_NAME_PARSE_OBJECT_ID + " VARCHAR");
                db.execSQL("ALTER TABLE " + CHIME_TABLE_NAME + " ADD "
                        + COL_NAME_TIMESTAMP + " BIGINT DEFAULT -1");
                db.execSQL("ALTER TABLE " + CHIME_TABLE_NAME + " ADD "
                        + COL_NAME_PARSE_CREATED_TIME + " BIGINT");
                // Stamps every existing row with the upgrade time so that none keeps the -1
                // default.
                db.execSQL("UPDATE " + CHIME_TABLE_NAME + " SET "
                        + COL_NAME_TIMESTAMP + "='" + System.currentTimeMillis() + "'");
            case 4:
			/*
			 * rebuild the table, keeping one row per parse id
			 */
                db.execSQL("ALTER TABLE " + CHIME_TABLE_NAME + " RENAME TO "
                        + CHIME_TABLE_NAME + "_old");
                db.execSQL(CHIME_TABLE_CREATE);
                // Rows without a parse id are copied one for one. They need their own statement
                // because GROUP BY would put all their NULL ids into a single group and keep only
                // one of them.
                db.execSQL("INSERT INTO " + CHIME_TABLE_NAME + "("
                        + COL_NAME_CHIME_ID + ", " + COL_NAME_CHIME_NAME + ", "
                        + COL_NAME_IS_ENABLED + ", " + COL_NAME_ENABLED_SUNDAY
                        + ", " + COL_NAME_ENABLED_MONDAY + ", "
                        + COL_NAME_ENABLED_TUESDAY + ", "
                        + COL_NAME_ENABLED_WEDNESDAY + ", "
                        + COL_NAME_ENABLED_THURSDAY + ", "
                        + COL_NAME_ENABLED_FRIDAY + ", "
                        + COL_NAME_ENABLED_SATURDAY + ", "
                        + COL_NAME_START_TIME + ", "
                        + COL_NAME_END_TIME + ", "
                        + COL_NAME_RUN_LENGTH
                        + ", " + COL_NAME_REPEAT_TIMEOUT + ", "
                        + COL_NAME_HAS_CUSTOM_RINGTONE + ", "
                        + COL_NAME_RINGTONE_URI_STRING + ", "
                        + COL_NAME_SHOULD_VIBRATE + ", "
                        + COL_NAME_IS_PERSISTENT + ", "
                        + COL_NAME_NOTIFICATION_LED_ON + ", "
                        + COL_NAME_REPEAT_STATUS + ", "
                        + COL_NAME_PARSE_OBJECT_ID + ", "
                        + COL_NAME_PARSE_CREATED_TIME + ", "
                        + COL_NAME_TIMESTAMP + ") SELECT " + COL_NAME_CHIME_ID
                        + ", " + COL_NAME_CHIME_NAME + ", " + COL_NAME_IS_ENABLED
                        + ", " + COL_NAME_ENABLED_SUNDAY + ", "
                        + COL_NAME_ENABLED_MONDAY + ", "
                        + COL_NAME_ENABLED_TUESDAY + ", "
                        + COL_NAME_ENABLED_WEDNESDAY + ", "
                        + COL_NAME_ENABLED_THURSDAY + ", "
                        + COL_NAME_ENABLED_FRIDAY + ", "
                        + COL_NAME_ENABLED_SATURDAY + ", "
                        + COL_NAME_START_TIME + ", "
                        + COL_NAME_END_TIME + ", "
                        + COL_NAME_RUN_LENGTH
                        + ", " + COL_NAME_REPEAT_TIMEOUT + ", "
                        + COL_NAME_HAS_CUSTOM_RINGTONE + ", "
                        + COL_NAME_RINGTONE_URI_STRING + ", "
                        + COL_NAME_SHOULD_VIBRATE + ", "
                        + COL_NAME_IS_PERSISTENT + ", "
                        + COL_NAME_NOTIFICATION_LED_ON + ", "
                        + COL_NAME_REPEAT_STATUS + ", "
                        + COL_NAME_PARSE_OBJECT_ID + ", "
                        + COL_NAME_PARSE_CREATED_TIME + ", " + COL_NAME_TIMESTAMP
                        + " FROM " + CHIME_TABLE_NAME + "_old WHERE "
                        + COL_NAME_PARSE_OBJECT_ID + " IS NULL");
                // Rows with a parse id are grouped so that one row per id survives, as the new
                // UNIQUE constraint requires. stream_type and show_notification are not copied and
                // take their column defaults.
                db.execSQL("INSERT INTO " + CHIME_TABLE_NAME + "("
                        + COL_NAME_CHIME_ID + ", " + COL_NAME_CHIME_NAME + ", "
                        + COL_NAME_IS_ENABLED + ", " + COL_NAME_ENABLED_SUNDAY
                        + ", " + COL_NAME_ENABLED_MONDAY + ", "
                        + COL_NAME_ENABLED_TUESDAY + ", "
                        + COL_NAME_ENABLED_WEDNESDAY + ", "
                        + COL_NAME_ENABLED_THURSDAY + ", "
                        + COL_NAME_ENABLED_FRIDAY + ", "
                        + COL_NAME_ENABLED_SATURDAY + ", "
                        + COL_NAME_START_TIME + ", "
                        + COL_NAME_END_TIME + ", "
                        + COL_NAME_RUN_LENGTH
                        + ", " + COL_NAME_REPEAT_TIMEOUT + ", "
                        + COL_NAME_HAS_CUSTOM_RINGTONE + ", "
                        + COL_NAME_RINGTONE_URI_STRING + ", "
                        + COL_NAME_SHOULD_VIBRATE + ", "
                        + COL_NAME_IS_PERSISTENT + ", "
                        + COL_NAME_NOTIFICATION_LED_ON + ", "
                        + COL_NAME_REPEAT_STATUS + ", "
                        + COL_NAME_PARSE_OBJECT_ID + ", "
                        + COL_NAME_PARSE_CREATED_TIME + ", "
                        + COL_NAME_TIMESTAMP + ") SELECT " + COL_NAME_CHIME_ID
                        + ", " + COL_NAME_CHIME_NAME + ", " + COL_NAME_IS_ENABLED
                        + ", " + COL_NAME_ENABLED_SUNDAY + ", "
                        + COL_NAME_ENABLED_MONDAY + ", "
                        + COL_NAME_ENABLED_TUESDAY + ", "
                        + COL_NAME_ENABLED_WEDNESDAY + ", "
                        + COL_NAME_ENABLED_THURSDAY + ", "
                        + COL_NAME_ENABLED_FRIDAY + ", "
                        + COL_NAME_ENABLED_SATURDAY + ", "
                        + COL_NAME_START_TIME + ", "
                        + COL_NAME_END_TIME + ", "
                        + COL_NAME_RUN_LENGTH
                        + ", " + COL_NAME_REPEAT_TIMEOUT + ", "
                        + COL_NAME_HAS_CUSTOM_RINGTONE + ", "
                        + COL_NAME_RINGTONE_URI_STRING + ", "
                        + COL_NAME_SHOULD_VIBRATE + ", "
                        + COL_NAME_IS_PERSISTENT + ", "
                        + COL_NAME_NOTIFICATION_LED_ON + ", "
                        + COL_NAME_REPEAT_STATUS + ", "
                        + COL_NAME_PARSE_OBJECT_ID + ", "
                        + COL_NAME_PARSE_CREATED_TIME + ", " + COL_NAME_TIMESTAMP
                        + " FROM " + CHIME_TABLE_NAME + "_old WHERE "
                        + COL_NAME_PARSE_OBJECT_ID
                        + " IS NOT NULL GROUP BY "
                        + COL_NAME_PARSE_OBJECT_ID);
                // Dropped only after both inserts have copied the rows; IF EXISTS keeps a missing
                // table from raising an error.
                db.execSQL("DROP TABLE IF EXISTS " + CHIME_TABLE_NAME + "_old");
                // the recreated table already has the later columns
                break;
            // Versions 5 and 6 share the same step and then fall into the version 7 step.
            case 5:
            case 6:
                /*
                 * added stream_type (whether it's an alarm or a notification) col
                 */
                db.execSQL("ALTER TABLE " + CHIME_TABLE_NAME + " ADD "
                        + COL_NAME_STREAM_TYPE + " INTEGER DEFAULT "
                        + AudioManager.STREAM_ALARM);
            // The last step for every version from 5 on; it ends the switch, so no break is
            // needed.
            case 7:
                db.execSQL("ALTER TABLE " + CHIME_TABLE_NAME + " ADD "
                        + COL_NAME_SHOW_NOTIFICATION + " SMALLINT DEFAULT 2");
        }
    }

    /**
     * @return a list of every chime, in the order in which they were added to
     * the app/database
     */
    List<LegacyChime> getAllChimes() {
        // Opens or reopens the readable handle before the query.
        checkReadableDB();
        // A distinct query that skips rows whose timeout is -1. A NULL timeout also fails the <>
        // test in SQL and is skipped. Rows sort by parse creation time and then by id, and SQLite
        // puts NULL creation times first in ascending order.
        Cursor cursor = readableDB.query(true, CHIME_TABLE_NAME, null,
                COL_NAME_REPEAT_TIMEOUT + " <>-1", null, null, null,
                COL_NAME_PARSE_CREATED_TIME + " ASC, " + COL_NAME_CHIME_ID
                        + " ASC", null);
        KwadLogger.d("all chime cursor has " + cursor.getCount());
        List<LegacyChime> chimes = new ArrayList<LegacyChime>();
        // Positions run from 0 to count minus 1, so extractChime never takes its out-of-range
        // fallback here; rows it returns as null are dropped.
        for (int i = 0; i < cursor.getCount(); i++) {
            LegacyChime extracted = extractChime(cursor, i);
            if (extracted != null) {
                chimes.add(extracted);
            }
        }
        cursor.close();
        return chimes;
    }

    /**
     * Reopens when the handle was never opened or has been closed, for example after close().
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
            writableDB = getWritableDatabase();
        } else if (!writableDB.isOpen()) {
            writableDB = getWritableDatabase();
        }
    }

    /**
     * Closes the helper and deletes the legacy database file.
     */
    static void deleteDatabase() {
        // Closes the shared handles before deleting the file by name; getInstance creates a helper
        // first if none exists.
        getInstance().close();
        App.getContext().deleteDatabase(DATABASE_NAME);
    }

    /**
     * Extract the chime from the cursor, as well as setting up various fields
     * according to what was stored in the cursor
     *
     * @param cursor   the cursor for fetched data
     * @param position the row of the returned chime
     * @return an instantiated chime, or null if the row has no name
     */
    private LegacyChime extractChime(Cursor cursor, int position) {
        // An out-of-range position falls back to the first row instead of failing.
        if (!cursor.moveToPosition(position)) {
            cursor.moveToFirst();
        }
        // The chime is built before the name check because the id is read either way; it is
        // discarded on the null return.
        LegacyChime extractedChime = new LegacyChime(cursor.getInt(cursor
                .getColumnIndex(COL_NAME_CHIME_ID)));
        // A NULL name drops the row. A blank but non-null name passes this check, setName then
        // refuses it, and the chime keeps its default name from the id.
        if (cursor.getString(cursor.getColumnIndex(COL_NAME_CHIME_NAME)) == null) {
            /*
             * record has no name, skip it
             */
            return null;
        }
        extractedChime.setName(cursor.getString(cursor
                .getColumnIndex(COL_NAME_CHIME_NAME)));
        // Only a stored 1 counts as on for these flags; 0 or any other value reads as off.
        extractedChime
                .setEnabled(cursor.getInt(cursor.getColumnIndex(COL_NAME_IS_ENABLED)) == 1);
        extractedChime.setMondayOn(cursor.getInt(cursor
                .getColumnIndex(COL_NAME_ENABLED_MONDAY)) == 1);
        extractedChime.setTuesdayOn(cursor.getInt(cursor
                .getColumnIndex(COL_NAME_ENABLED_TUESDAY)) == 1);
        extractedChime.setWednesdayOn(cursor.getInt(cursor
                .getColumnIndex(COL_NAME_ENABLED_WEDNESDAY)) == 1);
        extractedChime.setThursdayOn(cursor.getInt(cursor
                .getColumnIndex(COL_NAME_ENABLED_THURSDAY)) == 1);
        extractedChime.setFridayOn(cursor.getInt(cursor
                .getColumnIndex(COL_NAME_ENABLED_FRIDAY)) == 1);
        extractedChime.setSaturdayOn(cursor.getInt(cursor
                .getColumnIndex(COL_NAME_ENABLED_SATURDAY)) == 1);
        extractedChime.setSundayOn(cursor.getInt(cursor
                .getColumnIndex(COL_NAME_ENABLED_SUNDAY)) == 1);

        extractedChime.setMinuteTimeout(cursor.getInt(cursor
                .getColumnIndex(COL_NAME_REPEAT_TIMEOUT)));

        // The stored ringtone is read only when the flag is 1. Otherwise the chime has no Uri and
        // no custom flag, and after conversion the Chime keeps its own ringtone.
        if (cursor.getInt(cursor.getColumnIndex(COL_NAME_HAS_CUSTOM_RINGTONE)) == 1) {
            extractedChime.setRingtone(cursor.getString(cursor
                    .getColumnIndex(COL_NAME_RINGTONE_URI_STRING)));
        }

        extractedChime
                .setVibrate(FuzzyBoolean.getFuzzy(cursor.getInt(cursor
                        .getColumnIndex(COL_NAME_SHOULD_VIBRATE))));

        extractedChime.setPersistence(FuzzyBoolean.getFuzzy(cursor
                .getInt(cursor.getColumnIndex(COL_NAME_IS_PERSISTENT))));

        extractedChime.setNotificationLed(FuzzyBoolean.getFuzzy(cursor
                .getInt(cursor.getColumnIndex(COL_NAME_NOTIFICATION_LED_ON))));

        // Repeat status is set before the start time because moving into RUN_ONCE resets the start
        // to now, and the stored start below must overwrite that.
        extractedChime.setRepeatStatus(RepeatStatus.getStatus(cursor
                .getInt(cursor.getColumnIndex(COL_NAME_REPEAT_STATUS))));

        // Repeating chimes store the start as an int for Time's int constructor, and setStartTime
        // moves it onto today. Other chimes store a millisecond value that Time.fromMillis reads
        // and that is kept as is.
        if (extractedChime.getRepeatStatus() == RepeatStatus.REPEAT) {
            extractedChime.setStartTime(new Time((int) cursor.getLong(cursor
                    .getColumnIndex(COL_NAME_START_TIME))));
        } else {
            extractedChime.setExplicitStartTime(Time.fromMillis(cursor.getLong(cursor
                    .getColumnIndex(COL_NAME_START_TIME))));
        }

        // getColumnIndex returns -1 when a column is absent. A missing column or a stored end of
        // -1, the column default, means run_length is used. Otherwise setEndTime derives the run
        // length from the start set above, so this step must come after it.
        if (cursor.getColumnIndex(COL_NAME_END_TIME) > -1) {
            int endTime = cursor.getInt(cursor.getColumnIndex(COL_NAME_END_TIME));
            if (endTime > -1) {
                extractedChime.setEndTime(new Time(endTime));
            } else {
                extractedChime.setRunLengthMinutes(cursor.getInt(cursor
                        .getColumnIndex(COL_NAME_RUN_LENGTH)));
            }
        } else {
            extractedChime.setRunLengthMinutes(cursor.getInt(cursor
                    .getColumnIndex(COL_NAME_RUN_LENGTH)));
        }
        // setStreamType turns an unknown stored stream value into alarm.
        extractedChime.setStreamType(cursor.getInt(cursor
                .getColumnIndex(COL_NAME_STREAM_TYPE)));
        extractedChime.setShowNotification(FuzzyBoolean.getFuzzy(cursor
                .getInt(cursor.getColumnIndex(COL_NAME_SHOW_NOTIFICATION))));
        return extractedChime;
    }

    @Override
    public void close() {
        // Handles are closed and set to null first so that the check methods reopen them;
        // super.close then closes the helper's own database.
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

    void markChimeConverted(LegacyChime legacyChime) {
        checkWritableDB();
        // Deleting the row by its id keeps a later getAllChimes from returning this chime again.
        this.writableDB.delete(CHIME_TABLE_NAME, COL_NAME_CHIME_ID + "=" + legacyChime.id, null);
    }
}
