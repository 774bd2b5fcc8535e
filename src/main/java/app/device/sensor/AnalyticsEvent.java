package app.device.sensor;

import app.device.sensor.measurement.Measurement;

/**
 * One request to run a measurement: what triggered it (name), the measurement, and what to do
 * with the result.
 */
public class AnalyticsEvent {
    /**
     * Shared event for measurements run only to read their state; EventScheduler creates it on
     * first use.
     */
    public static AnalyticsEvent emptyInstruction;

    /**
     * The trigger, e.g. a routine name or "manual".
     */
    public String name;
    public Measurement measurement;
    public boolean saveResult;
    public boolean allowUpload = true;
    /**
     * Nothing clears it: the config's post-speed probabilities decide whether a video or UDP test
     * follows a speed test.
     */
    public boolean chainTests = true;
    /**
     * Start time in ms; 0 until a measurement sets it, and readers then use the current time.
     */
    public long time;
    public long timeAfterEvent;
    public long lastCheckTime;

    public AnalyticsEvent(String name, Measurement measurement, boolean saveResult) {
        this.name = name;
        this.measurement = measurement;
        this.saveResult = saveResult;
    }

    /**
     * The event gets a new instance of the type's measurement.
     */
    public AnalyticsEvent(String name, MeasurementType type, boolean saveResult) {
        this(name, type == null ? null : type.getMeasurement(), saveResult);
    }

    public AnalyticsEvent(AnalyticsEvent other) {
        this(other.name, other.measurement, other.saveResult);
        allowUpload = other.allowUpload;
        chainTests = other.chainTests;
        time = other.time;
        timeAfterEvent = other.timeAfterEvent;
        lastCheckTime = other.lastCheckTime;
    }
}
