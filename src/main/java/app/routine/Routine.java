package app.routine;

import app.device.sensor.measurement.Measurement;
import app.filter.EventFilter;
import app.schedule.RepeatingEventSchedule;
import app.schedule.Schedule;
import app.schedule.SimpleEventSchedule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a routine.
 *<br>
 * A routine describes a measurement flow to occur within the sdk, given a schedule.
 * <br>
 *
 * In order to build, a name, a measurement instance - which performs the
 * actual measurement itself - and a schedule to invoke the measurement instance under
 * need to be defined; interrupters may be added as well.
 */

public class Routine implements Serializable {
    public final boolean save;
    public final String name;
    public final Measurement measurement;
    public final Schedule schedule;
    /**
     * This holds the builder's own list, not a copy, so interrupters added to the builder after
     * build also appear here.
     */
    public List<EventFilter> interrupters;

    private Routine(RoutineBuilder builder) {
        name = builder.name;
        measurement = builder.measurement;
        schedule = builder.schedule;
        interrupters = builder.interrupters;
        save = builder.save;
    }


    /**
     * Equality and hashCode use only save and name. Two routines with the same name and save flag
     * are equal even if their measurement, schedule or interrupters differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || Routine.class != obj.getClass()) return false;
        Routine other = (Routine) obj;
        return save == other.save && ((name != null) ? name.equals(other.name) : other.name == null);
    }

    @Override
    public int hashCode() {
        int result = (save ? 1 : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Routine{" +
                "save=" + save +
                ", name='" + name +
                ", measurement=" + measurement +
                ", schedule=" + schedule +
                ", interrupters=" + interrupters +
                '}';
    }

    public static class RoutineBuilder {
        public final List<EventFilter> interrupters = new ArrayList<>();
        /**
         * Routines are saved by default unless the builder clears this.
         */
        public boolean save = true;
        public String name;
        public Measurement measurement;
        public Schedule schedule;

        /**
         * The name is set on a timed schedule before the null check, so the schedule is renamed
         * even when build then throws. Measurement and schedule are required; name may be null.
         */
        public Routine build() {
            //Pass the name of the routine on to the timed schedule.
            if (schedule instanceof RepeatingEventSchedule) {
                ((RepeatingEventSchedule) schedule).name = name;
            }
            if (schedule instanceof SimpleEventSchedule) {
                ((SimpleEventSchedule) schedule).name = name;
            }
            if (measurement == null || schedule == null) {
                throw new NullPointerException();
            }
            return new Routine(this);
        }
    }
}
