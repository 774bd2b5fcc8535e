/*
 * Writes a single TIME column holding the long in time, declared in the schema as java.sql.Time;
 * getStatus always returns EMPTY, whatever that value is.
 */
package app.device.sensor.state;

import android.content.ContentValues;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.schema.ColumnSpec;
import app.sdk.result.ResultStatus;

import java.sql.Time;

public class TimeMeasurement implements MeasurementOutput
{
    public enum TimeField implements ColumnSpec
    {
        TIME(3000000, Time.class);

        public final Class type;
        public final int version;

        TimeField(int version, Class type)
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

    /**
     * Defaults to 0, and nothing in this class assigns it.
     */
    public long time;


    @Override
    public ResultStatus getStatus()
    {
        return ResultStatus.EMPTY;
    }

    @Override
    public ContentValues fillContentValues(ContentValues destination)
    {
        for (TimeField field : TimeField.values())
        {
            String key = field.getName();
            Object value = null;

            switch (field)
            {
                case TIME:
                    // The primitive long is boxed to a Long before it is put.
                    value = time;
                    break;
            }
            SdkHelpers.putContentValue(destination, key, value);
        }
        return destination;
    }
}
