package com.raltatia.datacollection.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.raltatia.datacollection.internal.uitranslators.UiFieldsForOs;

import app.location.LocationTracker;
import app.location.UiUpdateCallback;
import app.location.UiUpdateInterface;
import app.cell.UiFieldsListener;
import app.telemetry.AppUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Service that forwards UI related data to its registered callbacks.
 */
public class UiUpdaterService extends Service implements UiFieldsListener {
    /**
     * Copy-on-write set, so onUiFields can iterate while clients are added or removed from other
     * threads. A callback added twice is held once.
     */
    public final Set<UiUpdateCallback> listeners = new CopyOnWriteArraySet<>();
    public LocationTracker tracker;
    public UiUpdateInterface binder;

    public UiUpdaterService() {
        // The tracker and listener registration are set up in the constructor, before onCreate
        // runs. The service stays registered until onDestroy.
        this.tracker = new LocationTracker();
        this.tracker.listeners.add(this);

        this.binder = new ServiceBinder(this);
    }

    /**
     * The binder that UiUpdateInterface's transactions cast to, to reach this service.
     */
    public static class ServiceBinder extends UiUpdateInterface {
        public final UiUpdaterService service;

        public ServiceBinder(UiUpdaterService service) {
            this.service = service;
        }
    }

    @Override
    public void onUiFields(UiFieldsForOs uiFieldsForOs) {
        // A RemoteException from one client does not stop delivery to the remaining callbacks.
        for (UiUpdateCallback callback:listeners) {
            try {
                callback.onUiUpdate(uiFieldsForOs);
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.setAppContext(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Runs only if the tracker is still set. clear drops every listener on this tracker, not
        // just this service, before the updates are stopped.
        LocationTracker locationTracker = this.tracker;
        if (locationTracker != null) {
            locationTracker.listeners.remove(this);
            locationTracker.listeners.clear();
            locationTracker.stopUpdates();
        }
        super.onDestroy();
    }
}
