/*
 * A JobHandle whose constructor takes the service but stores nothing.
 */
package app.scheduling.periodic;

import com.raltatia.datacollection.schedules.timebased.PeriodicJobService;

public class PeriodicJobHandle implements JobHandle
{
    public PeriodicJobHandle(final PeriodicJobService service) {
    }
}
