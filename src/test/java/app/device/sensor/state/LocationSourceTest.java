package app.device.sensor.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.sensor.MeasurementType;
import app.helpers.SdkHelpers;
import app.location.LocationStartTask;
import app.location.LocationTracker;
import app.sdk.result.ResultStatus;
import app.telemetry.LocationPrefs;

@RunWith(RobolectricTestRunner.class)
public class LocationSourceTest {

    @Test
    public void aFixFromTheLocationManagerReachesLocationRequestAndPrefs() {
        Application app = RuntimeEnvironment.getApplication();
        SdkHelpers.appContext = app;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The provider is process-wide; a test before this one may have set it up on its own app.
        LocationProvider2 provider = LocationProvider2.Holder.instance;
        provider.locationClient = null;
        provider.listeners.clear();
        LocationTracker tracker = new LocationTracker();
        new LocationStartTask(tracker).run();
        assertSame(tracker, provider.listeners.iterator().next());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        LocationRequest request = new LocationRequest();
        request.perform(null);
        ColumnName result = (ColumnName) request.retrieveResult();
        assertEquals(ResultStatus.HAS_RECENT_LOCATION, result.getStatus());
        ContentValues values = result.fillContentValues(new ContentValues());
        assertEquals(48.8566, (Double) values.get("LATITUDE"), 1e-9);
        assertEquals(5f, (Float) values.get("LOC_ACCURACY"), 0f);
        assertEquals(LocationManager.GPS_PROVIDER, values.get("LOC_PROVIDER"));
        assertEquals(2.3522, LocationPrefs.Holder.INSTANCE.loadSavedLocation().longitude, 1e-9);

        MeasurementType.CHECK_HAS_RECENT_LOCATION.perform(null);
        assertEquals(ResultStatus.HAS_RECENT_LOCATION, MeasurementType.CHECK_HAS_RECENT_LOCATION.retrieveResult().getStatus());
    }
}
