package app.reflection;

import com.raltatia.reflection.ReflectorListener;

import app.sdk.config.ConfigSource;
import app.device.sensor.AnalyticsEvent;

/**
 * Listener passed to ReflectorRunner by ReflectionMeasurement.startReflector.
 */
public class ReflectionCallback implements ReflectorListener {

    public ReflectionCallback(ReflectionMeasurement measurement, ConfigSource configSource,
                              AnalyticsEvent event) {
    }
}
