package app.routine;

import android.content.Context;

import e.c.a.apikey.ApiKeyParser;
import app.core.config.ConfigFetcher;
import app.core.config.ConfigSelector;
import app.core.config.NetworkOperatorInfo;
import app.core.config.RemoteConfigManager;
import app.device.info.DeviceInfo;
import app.telemetry.LocationPrefs;

/**
 * Base for tasks posted to the thread pool. Every run first refreshes the remote config, and
 * applies the collection state again when a new one is stored, before the subclass's own work.
 */
public abstract class RoutineTask implements Runnable {
    public Context context;

    public RoutineTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        LocationPrefs locationPrefs = LocationPrefs.Holder.INSTANCE;
        ConfigFetcher configFetcher = new ConfigFetcher(context,
                ApiKeyParser.loadCredentials(locationPrefs),
                new NetworkOperatorInfo(),DeviceInfo.getInstance());
        // Only a status of 1 counts as stored; any other status skips scheduling.
        boolean configUpdated = RemoteConfigManager.Holder.INSTANCE.handleConfigResponse(context,
                configFetcher,ConfigSelector.InstanceHolder.instance, locationPrefs).value == 1;
        if (configUpdated) {
            int runSpeed = DeviceInfo.getInstance().getRunSpeed();
            CollectionScheduler.SingletonHolder.instance.setCollectionState(runSpeed);
        }
        execute();
    }

    public abstract void execute();
}
