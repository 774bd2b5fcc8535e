/*
 * Copies the last public IP data stored in the "oscontribution" shared preferences into
 * ContentValues, one column per PublicIpField, with the values read at fill time rather than at
 * construction. When enabled is false, every column key is still put, each with a null value.
 */
package app.device.sensor.state;

import android.content.ContentValues;
import android.content.Context;

import app.helpers.SdkHelpers;
import app.telemetry.LocationPrefs;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.schema.ColumnSpec;
import app.sdk.result.ResultStatus;

import java.io.Serializable;
import java.sql.Time;

public class PublicIpResult implements MeasurementOutput, Serializable
{
    /**
     * Column specs: the constant name is the column key, alongside its value class and the version
     * number it was added in.
     */
    public enum PublicIpField implements ColumnSpec
    {
        LAST_PUBLIC_IP(3063000, String.class),
        LAST_PUBLIC_IP_TIME(3063000, Long.class),
        LAST_PUBLIC_IP_TIMESTAMP(3066000, Time.class),
        LAST_PUBLIC_IPS(3074000, String.class);

        public final Class type;
        public final int version;

        PublicIpField(int version, Class type)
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

    public boolean enabled;

    public PublicIpResult(boolean enabled, LocationPrefs lastPublicIpPrefs)
    {
        this.enabled = enabled;
    }


    @Override
    public ContentValues fillContentValues(ContentValues destination)
    {
        // Every field is visited in declaration order, so each key is written even when its value
        // stays null.
        for (PublicIpField field : PublicIpField.values())
        {
            String key = field.getName();
            Object value = null;
            if (enabled)
                switch (field)
                {
                    case LAST_PUBLIC_IP:
                        // Yields an empty string when no IP has been stored yet.
                        value = SdkHelpers.appContext.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).getString("last_public_ip", "");
                        break;

                    // Both time columns read the same stored long, which is 0 when the preference
                    // is missing.
                    case LAST_PUBLIC_IP_TIMESTAMP:
                    case LAST_PUBLIC_IP_TIME:
                        value = SdkHelpers.appContext.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).getLong("last_public_ip_time", 0);
                        break;
                    case LAST_PUBLIC_IPS:
                        value = SdkHelpers.appContext.getSharedPreferences("oscontribution", Context.MODE_PRIVATE).getString("last_public_ips", "");
                        break;
                }
            SdkHelpers.putContentValue(destination, key, value);
        }
        return destination;
    }

    @Override
    public ResultStatus getStatus()
    {
        return null;
    }
}
