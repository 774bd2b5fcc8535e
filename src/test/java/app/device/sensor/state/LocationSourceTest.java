package app.device.sensor.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import com.raltatia.datacollection.jobs.RoutineManagerJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.sensor.measurement.MeasurementStore;
import app.helpers.SdkHelpers;
import app.helpers.SystemRunner;
import app.telemetry.LocationPrefs;

/**
 * A fix from the location manager reaches the routines that ask for a location, with no UI feed
 * or earlier config download to set the location source up.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSourceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = app;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        // The provider is process-wide; a test before this one may have set it up on its own app.
        FusedLocationProvider.Holder.instance.locationClient = null;
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void simulateFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFixReachesTheCellsRowsOnceTheirLocationChildSetTheSourceUp() throws Exception {
        // A period of a minute or more gets an alarm; no duplicate threshold lets the second run in.
        SystemRunner.startPlan(app, "{\"content\":{\"config\":{\"background\":{\"core_enabled\":true,\"core_period_standard\":900000,\"duplicate_threshold_ms\":0}}}}");
        // The first run's location child sets the source up; the fix after it is in the next row.
        SystemRunner.fireAlarm(app, "cells");
        assertTrue(SystemRunner.runJobsUntil(app, RoutineManagerJobService.class, () -> rows() == 1));
        simulateFix(48.8566, 2.3522);

        SystemRunner.fireAlarm(app, "cells");
        assertTrue(SystemRunner.runJobsUntil(app, RoutineManagerJobService.class, () -> rows() == 2));

        try (Cursor row = MeasurementStore.getInstance().getDatabase()
                .rawQuery("select LATITUDE, LONGITUDE, LOC_ACCURACY, LOC_PROVIDER from composite_measurements order by _id desc", null)) {
            assertTrue(row.moveToFirst());
            assertEquals(48.8566, row.getDouble(0), 1e-9);
            assertEquals(2.3522, row.getDouble(1), 1e-9);
            assertEquals(5f, row.getFloat(2), 0f);
            assertEquals(LocationManager.GPS_PROVIDER, row.getString(3));
        }
    }

    @Test
    public void withCoreOffTheLocationRoutineSetsTheSourceUp() throws Exception {
        // The speeds routine, with its location required, brings the "location" routine.
        SystemRunner.startPlan(app, "{\"content\":{\"config\":{\"background\":{\"speed_cell_enabled\":true}}}}");
        SystemRunner.fireAlarm(app, "location");

        // Fixes keep coming while the routine's job runs; once it has run, they reach LocationPrefs.
        assertTrue(SystemRunner.runJobsUntil(app, RoutineManagerJobService.class, () -> {
            simulateFix(51.5074, -0.1278);
            return LocationPrefs.Holder.INSTANCE.loadSavedLocation().longitude == -0.1278;
        }));
    }

    private static int rows() {
        try (Cursor rows = MeasurementStore.getInstance().getDatabase()
                .rawQuery("select _id from composite_measurements", null)) {
            return rows.getCount();
        }
    }

    @Test
    public void aFixKeepsItsTimeThroughAParcel() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(1700000000000L);
        fix.setLatitude(48.85);
        fix.setAccuracy(5f);
        Parcel parcel = Parcel.obtain();
        new TimeFixedLocation(fix).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        TimeFixedLocation copy = TimeFixedLocation.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(1700000000000L, copy.timeMillis);
        assertEquals(48.85, copy.latitude, 0);
        assertEquals(5f, copy.accuracy, 0);
    }
}
