/*
 * Wraps a fix, the shared location settings, and the config's age method and maximum age, and
 * turns them into ten LocationAgeField columns. getStatus asks SdkHelpers.isRecentLocation whether
 * the fix is recent enough. getValue maps each column to a field of the fix, with LOC_AGE computed
 * by SdkHelpers.calculateLocationAge using the same age method.
 */
package app.device.sensor.state;

import android.content.ContentValues;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

/**
 * The location columns of one LocationMeasurement. With no fix every column but LOC_ENABLED is null.
 */
public class LocationFixResult implements MeasurementOutput {

    public enum LocationAgeField implements ColumnSpec {
        LATITUDE(3000000, Double.class),
        LONGITUDE(3000000, Double.class),
        ALTITUDE(3000000, Double.class),
        LOC_ACCURACY(3000000, Float.class),
        LOC_AGE(3000000, Long.class),
        LOC_MOCKING_ENABLED(3000000, Boolean.class),
        LOC_SPEED(3000000, Float.class),
        LOC_TIME(3000000, Long.class),
        LOC_PROVIDER(3000000, String.class),
        LOC_ENABLED(3000000, Boolean.class);

        public final Class type;
        public final int version;

        LocationAgeField(int version, Class type) {
            this.type = type;
            this.version = version;
        }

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
    }

    /**
     * May be null, for example when the location source has no fix.
     */
    public final TimeFixedLocation location;
    public final LocationSettings settings;
    /**
     * Passed unchanged to SdkHelpers for both the status and LOC_AGE, so both measure age the same
     * way.
     */
    public final int ageMethod;
    public final long maxAgeMs;

    public LocationFixResult(TimeFixedLocation location, LocationSettings settings, int ageMethod, long maxAgeMs) {
        this.location = location;
        this.settings = settings;
        this.ageMethod = ageMethod;
        this.maxAgeMs = maxAgeMs;
    }

    public TimeFixedLocation getLocation() {
        return location;
    }

    @Override
    public ResultStatus getStatus() {
        return SdkHelpers.isRecentLocation(location, ageMethod, maxAgeMs)
                ? ResultStatus.HAS_RECENT_LOCATION : ResultStatus.LACKS_RECENT_LOCATION;
    }

    public Object getValue(LocationAgeField field) {
        // LOC_ENABLED is handled before the null-location test because it comes from the settings,
        // not the fix. It is filled even without a fix, and is null only when settings is null.
        if (field == LocationAgeField.LOC_ENABLED) {
            return settings != null ? settings.locationEnabled.get() : null;
        }
        if (location == null) {
            return null;
        }
        switch (field) {
            case LATITUDE:
                return location.latitude;
            case LONGITUDE:
                return location.longitude;
            case ALTITUDE:
                return location.altitude;
            case LOC_ACCURACY:
                return location.accuracy;
            case LOC_AGE:
                // Computed by SdkHelpers on each call rather than read from a stored field of the
                // fix.
                return SdkHelpers.calculateLocationAge(location, ageMethod);
            case LOC_MOCKING_ENABLED:
                return location.fromMockProvider;
            case LOC_SPEED:
                return location.speed;
            case LOC_TIME:
                return location.timeMillis;
            case LOC_PROVIDER:
                return location.provider;
            // No constant reaches this: LOC_ENABLED returns earlier and every other constant has
            // its own case.
            default:
                return null;
        }
    }

    @Override
    public ContentValues fillContentValues(ContentValues values) {
        // One put per constant, in declaration order, so the set of keys is the same whether or
        // not there is a fix.
        for (LocationAgeField field : LocationAgeField.values()) {
            SdkHelpers.putContentValue(values, field.getName(), getValue(field));
        }
        return values;
    }
}
