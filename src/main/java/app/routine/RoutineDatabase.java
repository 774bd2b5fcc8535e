/*
 * SQLite storage for routines, kept in a single table through one process-wide instance whose
 * helper creates and upgrades the schema from the Column enum. A routine can own several rows that
 * share its NAME, for example one per schedule event or per event it waits for. toContentValues
 * builds the part those rows share, and insertRoutine and insertEventsToWaitFor add the per-row
 * columns and insert them. The read methods turn rows into periodic or one-shot instructions, or
 * into listener-needing measurement types. interruptRoutines and setRoutineWaitingState change
 * flags on every row that has a given name.
 */
package app.routine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.device.sensor.AnalyticsEvent;
import app.device.sensor.MeasurementType;
import app.device.measure.ListenerProvider;
import app.device.sensor.measurement.Measurement;
import app.schedule.Instruction;
import app.schedule.OneShotInstruction;
import app.schedule.PeriodicInstruction;
import app.schedule.EventScheduler.ScheduleEvent;
import app.scheduling.periodic.AlarmDatabase;
import app.telemetry.DatabaseProvider;
import app.sdk.schema.ColumnSpec;
import app.helpers.SdkHelpers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import static app.routine.RoutineDatabase.Column.*;

/**
 * Provides access to persistence for {@link Routine}s.
 *
 * <br>	This database allows an Android application to use local sqlite storage
 *  to save routines that may be executed based on certain events.
 *
 */

public class RoutineDatabase implements DatabaseProvider {

    /**
     * Used both as the table name and as the database file name, through the helper's DB_NAME.
     */
    static final String TABLE_NAME = "routines";

    /**
     * Assigned only by getInstance, under the class lock.
     */
    public static RoutineDatabase instance;
    public RoutineDatabaseHelper helper;

    public static EnumSet<MeasurementType> videoTestTypes = EnumSet.of(
            MeasurementType.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST,
            MeasurementType.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST,
            MeasurementType.CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST,
            MeasurementType.CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST
    );


    /**
     * The helper receives SdkHelpers.appContext as it is at the first getInstance call; the
     * database file is opened later, by getDatabase.
     */
    private RoutineDatabase() {
        helper = new RoutineDatabaseHelper(SdkHelpers.appContext);
    }

    /**
     * The null check and the assignment run under one class lock, so concurrent first calls still
     * create only one instance.
     */
    public static RoutineDatabase getInstance() {
        synchronized (RoutineDatabase.class) {
            if (instance == null)
                instance = new RoutineDatabase();
            return instance;
        }
    }

    /**
     * If opening fails with SQLiteException, the helper is closed and the open is tried once more;
     * a second failure goes to the caller.
     */
    @Override
    public SQLiteDatabase getDatabase() {
        try {
                return helper.getWritableDatabase();
        }
        catch(SQLiteException e){
            helper.close();
            return helper.getWritableDatabase();
        }
    }

    /**
     * Columns are read by position (0 name, 1 delay, 2 period), which matches the select in
     * getRoutinesByName. A period of 60000 gives a PeriodicInstruction, and 0 or less gives a
     * OneShotInstruction. Results are appended to the given list, which is also returned. The
     * caller closes the cursor.
     */
    public final List<Instruction> readRoutines(List<Instruction> routines, Cursor cursor) {
        if (cursor.moveToFirst()) {
            do {
                long pdcPeriod = cursor.getLong(2);
                if (pdcPeriod > 0)
                    routines.add(new PeriodicInstruction(cursor.getString(0), cursor.getLong(1), pdcPeriod));
                else
                    routines.add(new OneShotInstruction(cursor.getString(0), cursor.getLong(1)));
            } while (cursor.moveToNext());
        }
        return routines;
    }

    /**
     * Only name and save are set here. insertRoutine and insertEventsToWaitFor copy these values
     * and add the per-row columns.
     */
    public final ContentValues toContentValues(Routine routine) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(NAME.name(), routine.name);
        contentValues.put(SAVE.name(), routine.save);
        return contentValues;
    }

    /**
     * Names that match no constant return null instead of throwing; a null string makes valueOf
     * throw NullPointerException, which is not caught here.
     */
    public final MeasurementType parseMeasurement(String measurementString) {
        try {
            return MeasurementType.valueOf(measurementString);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Return a list of the listener based measurements we need to listen for by asking the
     * routine database for a distinct set (no duplicates) of measurements from looking at the
     * database that have a listener required column set to one.
     * @return List of the listener measurements to listen for
     */
    public final List<AnalyticsEvent> queryListenerMeasurements(String additionalLogicBlock) {
        List<AnalyticsEvent> measurementList = new ArrayList<>();
        // "group by 1" keeps one row per distinct measurement name. additionalLogicBlock is added
        // verbatim after it and before the semicolon, so it must be empty or SQL that is valid at
        // that point.
        String queryBuilder = "select " +
                MEASUREMENT +
                " from " + TABLE_NAME + " where " +
                MEASUREMENT + " is not null " + " and " +
                LISTENER_REQD + " = 1 " + " and " +
                LISTENER_REQD + " is not null " +
                " group by 1 " + additionalLogicBlock + ";";
        Cursor query = getDatabase().rawQuery(queryBuilder, null);
        if (query.moveToFirst()) {
            do {

                // Stored names that match no constant are skipped, so the list can be shorter than
                // the number of grouped rows.
                MeasurementType parsedMeasurement = parseMeasurement(query.getString(0));
                if (parsedMeasurement != null)
                    measurementList.add(new AnalyticsEvent("", parsedMeasurement, false));
            } while (query.moveToNext());
        }
        query.close();
        return measurementList;
    }

    /**
     * The name is bound as a parameter, while the PERIODIC and ONE_SHOT schedule values are
     * written into the SQL as quoted enum names.
     */
    public List<Instruction> getRoutinesByName(String name) {
        List<Instruction> routines = new ArrayList<>();
        SQLiteDatabase database = getDatabase();
        // With the filter on a single name, grouping by NAME merges all matching rows into one, so
        // the result holds at most one instruction; SQLite takes delay and period from some row of
        // that group.
        String queryBuilder = "select " +
                NAME + ", " +
                PDC_DELAY + ", " +
                PDC_PERIOD + "  from " + TABLE_NAME + " where " +
                NAME + " = ? and " +
                SCHEDULE + " is not null " + " and " +
                "(" + SCHEDULE + " = '" + ScheduleEvent.PERIODIC + "' " +
                " or " +
                SCHEDULE + " = '" + ScheduleEvent.ONE_SHOT + "'" + ")" +
                "  group by 1 ;";
        // String.valueOf turns a null name into the text "null", which is then matched literally.
        Cursor cursor = database.rawQuery(queryBuilder, new String[]{String.valueOf(name)});
        readRoutines(routines, cursor);
        cursor.close();
        return routines;
    }

    public final void insertRoutine(Routine routine,
                              ContentValues contentValues,
                              String scheduleEvent) {
        // Works on a copy, so the caller's shared values stay unchanged and can be reused for
        // other rows of the same routine.
        ContentValues content = new ContentValues(contentValues);
        content.put(EVENT.name(), scheduleEvent);
        // a measurement type stands for the measurement it provides
        Measurement measurement = routine.measurement instanceof MeasurementType
                ? ((MeasurementType) routine.measurement).getMeasurement() : routine.measurement;
        // The type name stored here is what parseMeasurement later reads back.
        content.put(MEASUREMENT.name(), measurement.getType().name());
        // 1 only when the resolved measurement implements ListenerProvider;
        // queryListenerMeasurements selects on exactly this flag.
        content.put(LISTENER_REQD.name(), measurement instanceof ListenerProvider ? 1 : 0);
        getDatabase().insert(TABLE_NAME, null, content);
    }

    /**
     * Inserts one row per event, each a copy of the shared values plus that event's name() and
     * IS_WAITING 0; an empty list inserts nothing.
     */
    public final void insertEventsToWaitFor(List<ScheduleEvent> events,
                                       ContentValues content) {
        SQLiteDatabase database = getDatabase();
        for (ScheduleEvent event : events) {
            ContentValues eventValues = new ContentValues(content);
            eventValues.put(EVENT.name(), event.name());
            eventValues.put(IS_WAITING.name(), 0);
            database.insert(TABLE_NAME, null, eventValues);
        }
    }


    /**
     * Runs two updates in order. First it sets INTERRUPTED on the routines this event interrupts,
     * then it clears it on the routines this event restores. When a routine has both kinds of row
     * for the same event, the later update wins and it ends with INTERRUPTED 0.
     */
    public RoutineResult interruptRoutines(String eventName) {
        SQLiteDatabase db = getDatabase();
        ContentValues values = new ContentValues();
        values.put(INTERRUPTED.name(), 1);
        // Sets INTERRUPTED on every row of each routine that has a row with this EVENT and
        // INTERRUPTER 1, except rows whose INTERRUPTER is 0. Example: routine "a" has rows (X, 1)
        // and (Y, NULL); event X marks both rows.
        String whereClause = NAME +
                " in (select " + NAME +
                " from " + TABLE_NAME +
                " where " + EVENT + " = ? AND " + INTERRUPTER + " = 1" + ")" +
                " AND (" +
                INTERRUPTER + " <> 0 or " + INTERRUPTER + " is null)";
        int interruptedCount = db.update(TABLE_NAME, values, whereClause, new String[]{String.valueOf(eventName)});
        //enable
        values = new ContentValues();
        values.put(INTERRUPTED.name(), 0);
        // Clears INTERRUPTED on every row of each routine that has a row with this EVENT and
        // INTERRUPTER 0, whatever the other rows hold.
        whereClause = NAME +

                " in (select " + NAME +
                " from " + TABLE_NAME +
                " where " + EVENT + " = ? AND " + INTERRUPTER + " = 0) ";
        int restoredCount = db.update(TABLE_NAME, values, whereClause, new String[]{String.valueOf(eventName)});
        // Each flag only reports whether its update changed at least one row.
        return new RoutineResult(interruptedCount > 0, restoredCount > 0);
    }

    /**
     * With waiting true, only the name's rows for that event are set to 1. With waiting false,
     * every row of the name is reset to 0 and eventToWaitFor is ignored.
     */
    public void setRoutineWaitingState(String name,
                                ScheduleEvent eventToWaitFor,
                                boolean waiting) {
        ContentValues values = new ContentValues();
        values.put(IS_WAITING.name(), waiting ? 1 : 0);
        SQLiteDatabase database = getDatabase();
        // Rows whose IS_WAITING is negative or NULL are never updated, because the >=0 test is not
        // true for them.
        String whereClause = NAME + "=? AND " +
                IS_WAITING + ">=0 " +
                (waiting ? "AND " + EVENT + "=?" : "");
        String[] whereArgs = waiting
                ? new String[]{String.valueOf(name), String.valueOf(eventToWaitFor)}
                : new String[]{String.valueOf(name)};

        database.update(TABLE_NAME, values, whereClause, whereArgs);
    }

    /**
     * Each constant carries its Java type and the database version in which it was added. Both
     * reach SdkHelpers through ColumnSpec to build the create and add-column statements.
     */
    public enum Column implements ColumnSpec {
        NAME(String.class, 4000),
        VERSION(Integer.class, 4000),
        EVENT(String.class, 4000),
        PDC_DELAY(Integer.class, 4000),
        PDC_PERIOD(Integer.class, 4000),
        PDC_WAKE(Integer.class, 4000),
        SCHEDULE(String.class, 4000),
        INTERRUPTER(Integer.class, 4000),
        IS_WAITING(Integer.class, 4024), //every routine instance with this name will have this value
        MEASUREMENT(String.class, 4000),
        SAVE(Boolean.class, 4023),
        LISTENER_REQD(Integer.class, 4002),
        INTERRUPTED(Integer.class, 4000),
        LAST_RUN(Integer.class, 4025);

        public final Class type;
        public final int version;

        Column(Class type, int version) {
            this.type = type;
            this.version = version;
        }

        /**
         * Definitions for every constant, placed after the _id key in onCreate's create statement.
         */
        private static String getFieldList() {
            return SdkHelpers.buildColumnDefinitions(values());
        }

        /**
         * Passes both versions and all columns to SdkHelpers; onUpgrade, and through it
         * onDowngrade, runs each statement returned.
         */
        public static List<String> getFieldUpdateList(int newVersion, int oldVersion, String tableName) {
            return SdkHelpers.getAddColumnStatements(newVersion, oldVersion, tableName, Column.values());
        }

        //region ColumnSpec methods
        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersionAdded() {
            return version;
        }

        //endregion
    }

    /**
     * A non-static inner class, so each helper belongs to a RoutineDatabase instance.
     */
    public class RoutineDatabaseHelper extends SQLiteOpenHelper {

        private static final String DB_NAME = TABLE_NAME;
        /**
         * A stored version that differs from this makes SQLiteOpenHelper call onUpgrade or
         * onDowngrade. The value equals LAST_RUN's version, the newest column.
         */
        private static final int DATABASE_VERSION = 4025;

        public RoutineDatabaseHelper(Context context) {
            super(context, DB_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates the table with an autoincrement _id followed by every Column; any exception
            // from execSQL is caught and ignored.
            String command = "create table " + DB_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    Column.getFieldList() + " )";
            try {
                db.execSQL(command);
            } catch (Exception ex) {
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade reuses the upgrade steps with the same arguments.
            onUpgrade(db, oldVersion, newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each add-column statement runs on its own, and an exception is ignored, so the
            // remaining statements still run.
            List<String> alters = Column.getFieldUpdateList(newVersion, oldVersion, DB_NAME);
            for (String alterCommand : alters) {
                try {
                    db.execSQL(alterCommand);
                } catch (Exception ex) {

                }
            }
            // Stores below 4025 get LAST_RUN filled from the alarm database as the alarm's last
            // create time minus the routine's period.
            if (oldVersion < 4025) {
                //migrate the last run times from the alarm database
                AlarmDatabase.getInstance();
                Cursor cursor = AlarmDatabase.database.rawQuery("select " + AlarmDatabase.AlarmField.NAME.name() +
                        "," + AlarmDatabase.AlarmField.LAST_CREATE_TIME.name() + " from " + "alarms", null);
                // A name with several alarm rows keeps the time from the last row read.
                HashMap<String, Long> map = new HashMap<>();
                if (cursor.moveToFirst()) {
                    do {
                        map.put(cursor.getString(0), cursor.getLong(1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                for (String key : map.keySet()) {
                    long eventTime = map.get(key);
                    //so now we adjust the database
                    Long periodTime = null;
                    try {
                        String sql = "select " + PDC_PERIOD.name() + " from " + TABLE_NAME +
                                " where " + NAME + "=? AND " + PDC_PERIOD + ">0";
                        // longForQuery reads the first column of the first matching row. With no
                        // row whose period is positive it throws SQLiteDoneException, a
                        // SQLiteException, so periodTime stays null.
                        periodTime = DatabaseUtils.longForQuery(db, sql, new String[]{String.valueOf(key)});
                    } catch (SQLiteException ex) {
                        //no period stored for this routine
                    }
                    // Routines without a positive period are left with LAST_RUN unset.
                    if (periodTime == null)
                        continue;
                    ContentValues cv = new ContentValues(1);
                    // Example: last create time 1000000 and period 60000 give LAST_RUN 940000,
                    // which is written to every row of that name.
                    cv.put(LAST_RUN.name(), (eventTime - periodTime));
                    String whereClause = NAME + " = ?";
                    db.update(TABLE_NAME, cv, whereClause, new String[]{String.valueOf(key)});
                }
            }
        }
    }

    public enum InterruptState {
        INTERRUPTED, NOT_INTERRUPTED
    }

    /**
     * Inner class, so instances are created from a RoutineDatabase, as interruptRoutines does.
     */
    public class RoutineResult {
        public final boolean interrupted;
        public final boolean restored;

        public RoutineResult(boolean interrupted, boolean restored) {
            this.interrupted = interrupted;
            this.restored = restored;
        }
    }
}
