/*
 * Holds one request for the routine service: an action plus an optional event, routine, list of
 * routine names and sdkMethod code. Callers set the builder's public fields and then call build,
 * which copies them into the private constructor.
 */
package app.routine;

import app.schedule.EventScheduler.ScheduleEvent;

import java.util.List;

/**
 * This class encapsulates the request type between Android components and the routine service
 */
public class RoutineServiceParams {

    public String action;

    public ScheduleEvent event;

    public Routine routine;

    public List<String> routineList;

    public int sdkMethod;

    private RoutineServiceParams(ServiceParamsBuilder builder) {
        this.action = builder.action;
        this.event = builder.event;
        this.routine = builder.routine;
        this.routineList = builder.routineList;
        this.sdkMethod = builder.sdkMethod;
    }

    @Override
    public String toString() {
        return "RoutineServiceParams{" +
                "mAction='" + action + '\'' +
                ", mRoutine=" + routine +
                ", mEvent=" + event +
                ", mRoutineList=" + routineList +
                ", mSdkMethod=" + sdkMethod +
                '}';
    }

    public static final class ServiceParamsBuilder {
        public String action;
        public ScheduleEvent event;
        public Routine routine;
        public List<String> routineList;
        public int sdkMethod;

        public ServiceParamsBuilder(String action) {
            this.action = action;
            // Only the action is needed up front; sdkMethod starts at -10 and the other fields at
            // null until set.
            this.sdkMethod = -10;
        }

        public RoutineServiceParams build() {
            // Field references are copied, so the built params share the routine and the list with
            // the builder.
            return new RoutineServiceParams(this);
        }
    }
}
