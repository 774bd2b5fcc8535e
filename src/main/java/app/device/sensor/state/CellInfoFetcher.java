/*
 * Collects the device's visible cells for one scan. fetchCellInfo first reads the cached list from
 * getAllCellInfo, then, when the platform and remote config allow, asks for a fresh update and
 * waits for its callback. The callback replaces the cached entries rather than adding to them, and
 * the method hands back a copy taken under the same lock the callback uses. The six collaborators
 * come in through the constructor and sit in public fields; the executor and looper provider serve
 * only as the callback's delivery target.
 */
package app.device.sensor.state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import app.core.config.RemoteConfig;
import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;
import app.sdk.model.LooperProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class CellInfoFetcher {

    public Context context;
    public Executor executor;
    public LooperProvider looperProvider;
    public RemoteConfig remoteConfig;

    public ProcessEnvironment processEnvironment;
    public PermissionsChecker permissionsChecker;

    public CellInfoFetcher(Context context, ProcessEnvironment processEnvironment, PermissionsChecker permissionsChecker, Executor executor, LooperProvider looperProvider, RemoteConfig remoteConfig) {
        this.processEnvironment = processEnvironment;
        this.permissionsChecker = permissionsChecker;
        this.context = context;
        this.executor = executor;
        this.looperProvider = looperProvider;
        this.remoteConfig = remoteConfig;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public List<CellInfo> fetchCellInfo(final TelephonyManager telephonyManager) {
        final int sdkInt = Build.VERSION.SDK_INT;
        final ArrayList<CellInfo> cellsInfo = new ArrayList<>();

        // The cached read needs API 17 and location permission. A SecurityException, a null list
        // or an empty list all leave cellsInfo empty, and execution goes on to the update step.
        if(sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1 && permissionsChecker.hasLocation()) {
                try {
                    List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
                    if(allCellInfo != null && !allCellInfo.isEmpty()) {
                        cellsInfo.addAll(allCellInfo);
                    }
                } catch (SecurityException e) {
                }
        }

        boolean requestUpdate;
        // All four must hold: the device is on API 29 or later,
        // processEnvironment.getVersion(context) is also at least 29, fine location is granted,
        // and remote config gives a nonzero updater method. Otherwise the cached read is the whole
        // result.
        if(sdkInt >= Build.VERSION_CODES.Q && processEnvironment.getVersion(context) >= Build.VERSION_CODES.Q && permissionsChecker.hasFineLocation() && remoteConfig.getCellInfoUpdaterMethod() != 0) {
            requestUpdate = true;
        } else {
            requestUpdate = false;
        }

        if(requestUpdate) {
            try {
                final CountDownLatch latch = new CountDownLatch(1);
                // Method 2 delivers the callback on the looper provider; any other nonzero method uses
                // executor.
                telephonyManager.requestCellInfoUpdate(remoteConfig.getCellInfoUpdaterMethod() != 2?executor:looperProvider, new TelephonyManager.CellInfoCallback() {
                    @Override
                    public void onCellInfo(List<CellInfo> list) {
                        synchronized (cellsInfo) {
                            // Clearing first means a reply replaces the cached list. For example,
                            // three cached cells and a reply of two yields two, and a null or
                            // empty reply yields none.
                            cellsInfo.clear();
                            if(list != null && !list.isEmpty()) {
                                cellsInfo.addAll(list);
                            }
                        }
                        latch.countDown();
                    }
                });
                // Waits at most 2 seconds, then returns a copy of what the list holds at that
                // moment, so a later reply cannot change it. Interruption and NullPointerException
                // are swallowed the same way.
                latch.await(2L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            } catch (NullPointerException e) {
            }
        }
        // If no reply arrived within the wait, this returns the cached cells unchanged. The lock
        // matches the callback's, so the copy is never taken halfway through a clear and refill.
        synchronized (cellsInfo) {
            return new ArrayList<>(cellsInfo);
        }
    }
}
