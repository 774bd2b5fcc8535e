/*
 * Carries the screen-on and keyguard-locked flags from one screen check, derives a status from the
 * on flag and writes both flags as columns. A static shared instance, created lazily by
 * getInstance, receives the latest values copied in by ScreenStateMeasurement.perform.
 */
package app.device.sensor.state;

import android.content.ContentValues;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.schema.ColumnSpec;
import app.sdk.result.ResultStatus;

public class ScreenResult implements MeasurementOutput
{
    public enum ScreenField implements ColumnSpec
    {
        SCREEN_ON(3000000, Boolean.class),
        SCREEN_LOCKED(3007000, Boolean.class);

        public final Class type;
        public final int version;

        ScreenField(int version, Class type)
        {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName()
        {
            return name();
        }

        @Override
        public Class getType()
        {
            return type;
        }

        @Override
        public int getVersionAdded()
        {
            return version;
        }
    }

    public static ScreenResult instance;
    /**
     * Null means the state could not be read, for example when the power service was unavailable.
     */
    public Boolean mIsScreenOn;
    public Boolean mIsScreenLocked;

    public static ScreenResult getInstance()
    {
        if(instance==null){
            instance = new ScreenResult();
        }
        return instance;
    }

    @Override
    public ResultStatus getStatus()
    {
        // A null on flag gives EMPTY; otherwise true maps to SCREEN_ON and false to SCREEN_OFF,
        // and the locked flag plays no part.
        if (mIsScreenOn == null)
        {
            return ResultStatus.EMPTY;
        }

        return mIsScreenOn ? ResultStatus.SCREEN_ON : ResultStatus.SCREEN_OFF;
    }

    @Override
    public ContentValues fillContentValues(ContentValues destination)
    {
        for (ScreenField field : ScreenField.values())
        {
            String key = field.getName();
            Object value = null;

            switch (field)
            {
                case SCREEN_ON:
                    value = mIsScreenOn;
                    break;
                case SCREEN_LOCKED:
                    value = mIsScreenLocked;
                    break;
            }

            SdkHelpers.putContentValue(destination, key, value);
        }
        return destination;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("ScreenMeasurementResult {");
        // super.toString() is Object's class-name-and-hash text, which tells the per-measurement
        // result apart from the shared instance in logs.
        sb.append("Reference: ").append(super.toString());
        sb.append(" , mIsScreenOn=").append(mIsScreenOn);
        sb.append(" , mIsScreenLocked=").append(mIsScreenLocked);
        sb.append('}');
        return sb.toString();
    }
}
