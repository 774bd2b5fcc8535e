package app.measurement.scheduling;

import e.c.a.apikey.ApiKeyParser;
import e.c.a.apikey.Credentials;
import app.device.sensor.MeasurementType;
import app.schedule.EventScheduler;

import okhttp3.HttpUrl;

import app.sdk.config.ConfigSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether a measurement should execute now and is available to be added to a report
 */
public class ScheduleGate {
    public ConfigSource config;

    public static long lastSendTime;
    public static long lastCheckTime;

    /**
     * The order of conditions matters to isDue, which drops entries from the end of the list.
     */
    public final List<EventScheduler.ScheduleEvent> conditions = new ArrayList<>();

    public static final class Holder {
        public static final ScheduleGate instance = new ScheduleGate();
    }

    /**
     * WIFI_CONNECTED is added first, so it is the last condition to be dropped.
     */
    private ScheduleGate() {
        conditions.add(EventScheduler.ScheduleEvent.WIFI_CONNECTED);
        conditions.add(EventScheduler.ScheduleEvent.POWER_CONNECTED);
    }

    /**
     * Builds the upload URL for the given measurement type from the data endpoint of the credentials.
     *
     * @return the endpoint URL with the "android/v3" segment and the type's path segment appended
     */
    public String buildUrl(Credentials apiKeyParser, MeasurementType type) {
        // Types not listed in the switch get an empty path segment after "android/v3".
        HttpUrl.Builder urlBuilder = HttpUrl.get(((ApiKeyParser) apiKeyParser).dataEndpoint).newBuilder();
        String suffix;
        // The core's rows (CORE) and the daily report (DAILY) are sent under the names of their
        // reports.
        switch (type) {
            case CORE:
            case CORE_X_REPORT:
                suffix = "core";
                break;
            case CORE_X_REPORTGEN:
                suffix = "report";
                break;
            case CORE_X_SPEED:
                suffix = "speed";
                break;
            case CORE_X_UDP:
                suffix = "udp";
                break;
            case CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST:
            case CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST:
            case CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST:
            case CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST:
                suffix = "video";
                break;
            case REFLECTION:
                suffix = "reflection";
                break;
            case DAILY:
            case CORE_X_DAILY_REPORT:
                suffix = "daily";
                break;
            default:
                suffix = "";
        }
        urlBuilder.addPathSegments("android/v3");
        urlBuilder.addPathSegments(suffix);
        return urlBuilder.toString();
    }

    /**
     * Checks whether the measurement should be sent at this time
     */
    public boolean isDue(long lastRequestTime, long minInterval, long maxInterval) {
        long now = System.currentTimeMillis();
        // Clamps minInterval so the gate never waits longer than maxInterval.
        if (minInterval >= maxInterval) {
            minInterval = maxInterval;
        }
        long whenToRequest = lastRequestTime + minInterval;
        if (whenToRequest > now) {
            return false;
        }

        // Once maxInterval has passed, the measurement is due whatever the conditions say.
        if (lastRequestTime + maxInterval < now) {
            return true;
        }
        // A copy per call: conditions dropped for this window come back for the next one.
        List<EventScheduler.ScheduleEvent> conditions = new ArrayList<>(this.conditions);
        int conditionCount = conditions.size();
        // Splits the window between min and max into one slice per condition. Example: min 1h, max
        // 5h and two conditions give 2h slices.
        long interval = conditionCount > 0 ? (maxInterval - minInterval) / conditionCount : 0;
        // Each slice that has passed removes one condition from the end of the list. With the
        // numbers above, POWER_CONNECTED is dropped more than 3h after the last request.
        for (int i = 1; i <= conditionCount; ++i) {
            if (now > whenToRequest + interval * i) {
                conditions.remove(conditions.size() - 1);
            }
        }

        // Every remaining condition needs a recorded measurement for its event name, so an empty
        // list returns true.
        for (EventScheduler.ScheduleEvent event : conditions) {
            if (!new EventScheduler().hasMeasurementRelatedToEventName(event.name())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the measurement is a candidate to be reported
     */
    public boolean isReportable(MeasurementType type) {
        // CORE_X_REPORTGEN and CORE_X_DAILY_REPORT have URL segments but are not reportable here.
        boolean isExoPlayerResult = type == MeasurementType.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST ||
                type == MeasurementType.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST ||
                type == MeasurementType.CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST ||
                type == MeasurementType.CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST;
        return (
                type == MeasurementType.CORE_X_SPEED ||
                        type == MeasurementType.CORE_X_REPORT ||
                        type == MeasurementType.CORE_X_UDP ||
                        type == MeasurementType.REFLECTION ||
                        isExoPlayerResult
        );
    }
}
