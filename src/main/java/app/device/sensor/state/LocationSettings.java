/*
 * Holds three location flags, each false until set, in AtomicBoolean fields so that separate
 * threads can read and update them without locking, and prints their current values in toString.
 */
package app.device.sensor.state;

import java.util.concurrent.atomic.AtomicBoolean;

public class LocationSettings
{
    public AtomicBoolean locationEnabled = new AtomicBoolean(false);
    public AtomicBoolean gpsUsable = new AtomicBoolean(false);
    public AtomicBoolean networkUsable = new AtomicBoolean(false);

    public LocationSettings()
    {
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("LocationSettings{");
        // Each AtomicBoolean is appended through its own toString, which prints its current true
        // or false value.
        sb.append(", mLocationEnabled=").append(locationEnabled);
        sb.append(", mIsGpsUsable=").append(gpsUsable);
        sb.append(", mIsNetworkUsable=").append(networkUsable);
        sb.append('}');
        return sb.toString();
    }
}
