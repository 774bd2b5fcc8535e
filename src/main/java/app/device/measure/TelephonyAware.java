package app.device.measure;

import android.telephony.TelephonyManager;

import app.sdk.data.result.MeasurementOutput;

import java.util.Map;

/**
 * A measurement that keeps one result for each SIM's TelephonyManager.
 */
public interface TelephonyAware {
    Map<TelephonyManager, MeasurementOutput> getTelephonyResults();
}
