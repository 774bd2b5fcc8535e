/*
 * Starts routines as a plain started service: SdkHelpers packs the parameters into a Bundle, which
 * is attached to an explicit intent for RoutineService and sent with startService. An
 * IllegalStateException or SecurityException, as startService can throw when the app may not start
 * services, is dropped.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.helpers.SdkHelpers;
import app.routine.RoutineServiceParams;

import com.raltatia.datacollection.routines.RoutineService;

public class ServiceStarter implements RoutineStarter {

    @Override
    public void start(Context context, RoutineServiceParams serviceParams) {
        try {
            Intent intent = new Intent(context, RoutineService.class);
            Bundle bundle = SdkHelpers.routineToBundle(serviceParams);
            intent.putExtras(bundle);
            context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
        }
    }
}
