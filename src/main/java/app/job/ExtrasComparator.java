/*
 * Decides whether two job extras bundles describe the same job by comparing five entries: action
 * name, schedule event, routine, routine-name list and SDK method. All five must match. An entry
 * absent from both bundles counts as a match.
 */
package app.job;

import android.os.Bundle;

import app.routine.Routine;
import app.schedule.EventScheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Compares all the extras relevant to these jobs.
 */
public class ExtrasComparator implements BundleComparator {

    @Override
    public boolean matches(Bundle bundle1, Bundle bundle2) {
        String actionName1 = bundle1.getString("extras_action_name");
        String actionName2 = bundle2.getString("extras_action_name");
        boolean actionNameMatches = (actionName1 == null && actionName2 == null) ||
                (actionName1 != null && actionName1.equals(actionName2));

        Serializable event1 = bundle1.getSerializable("extras_event");
        Serializable event2 = bundle2.getSerializable("extras_event");
        // Events must both be ScheduleEvent instances and must be the same object, since they are
        // compared with == rather than equals.
        boolean eventMatches = (event1 == null && event2 == null) ||
                (event1 instanceof EventScheduler.ScheduleEvent &&
                        event2 instanceof EventScheduler.ScheduleEvent && event1 == event2);

        Serializable routine1 = bundle1.getSerializable("extras_routine");
        Serializable routine2 = bundle2.getSerializable("extras_routine");
        boolean routineMatches = (routine1 == null && routine2 == null) ||
                (routine1 instanceof Routine && routine2 instanceof Routine && routine1.equals(routine2));

        ArrayList<String> routineNames1 = bundle1.getStringArrayList("extras_routine_name");
        ArrayList<String> routineNames2 = bundle2.getStringArrayList("extras_routine_name");
        // The lists are compared element by element in order, so ["a","b"] and ["b","a"] do not
        // match.
        boolean routineNameMatches = (routineNames1 == null && routineNames2 == null) ||
                (routineNames1 != null && routineNames2 != null &&
                        Arrays.equals(routineNames1.toArray(), routineNames2.toArray()));

        // A missing int defaults to -10 on both sides, so an absent entry matches another absent
        // entry and also a stored -10.
        boolean sdkMethodMatches = bundle1.getInt("extras_sdk_method", -10) ==
                bundle2.getInt("extras_sdk_method", -10);

        return actionNameMatches && eventMatches && routineMatches &&
                routineNameMatches && sdkMethodMatches;
    }
}
