package app.sdk.telephony;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.device.core.base.common.network.NetworkTypeResolver;
import app.permission.PermissionsChecker;
import app.sdk.ProcessEnvironment;

/**
 * Resolves the network type of a SIM: the data network type where phone state permission allows
 * it (API 24 and up), otherwise the plain network type.
 */
public class NetworkTypeReader implements NetworkTypeResolver {
    public final Context context;
    public final PermissionsChecker permissionsChecker;
    public final ProcessEnvironment environment;

    public NetworkTypeReader(Context context, PermissionsChecker permissionsChecker, ProcessEnvironment environment) {
        this.context = context;
        this.permissionsChecker = permissionsChecker;
        this.environment = environment;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    @Override
    public int getNetworkType(TelephonyManager telephonyManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && permissionsChecker.hasPhoneState()) {
            try {
                return telephonyManager.getDataNetworkType();
            } catch (SecurityException ignored) {
            }
        }
        return telephonyManager.getNetworkType();
    }
}
