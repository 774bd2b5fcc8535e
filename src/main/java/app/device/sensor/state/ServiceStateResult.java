/*
 * Wraps one ServiceState snapshot and its update time, and turns them into one column per
 * ServiceStateField for fillContentValues. Most columns come from ServiceState getters. Cell
 * bandwidths need Android P and registration info needs Android R; below those levels both are
 * null. Carrier aggregation is not read from a getter but found by a regex in
 * ServiceState.toString(). A null serviceState makes every column null.
 */
package app.device.sensor.state;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Build;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;

import java.sql.Time;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

public class ServiceStateResult implements MeasurementOutput {

    /**
     * Matches the flag under three name spellings, with optional spaces around the equals sign,
     * for example "mIsUsingCarrierAggregation = true".
     */
    public static final Pattern CARRIER_AGGREGATION_PATTERN =
            Pattern.compile("(mIs|is|Is)UsingCarrierAggregation\\s*=\\s*(true|false)");
    public ServiceState serviceState;
    public long updateTime = 0;

    @Override
    public ResultStatus getStatus() {
        return ResultStatus.EMPTY;
    }

    @SuppressLint("NewApi")
    public Object getValue(ColumnSpec column) {
        int version = Build.VERSION.SDK_INT;
        // This return comes before the switch, so with no state even SS_UPDATE_TIME is null.
        if (serviceState == null) {
            return null;
        }

        // The column must be a ServiceStateField, or this cast throws ClassCastException.
        switch ((ServiceStateField) column) {
            case SS_OPERATOR_ALPHA:
                return serviceState.getOperatorAlphaShort();

            case SS_OPERATOR_ALPHA_LNG:
                return serviceState.getOperatorAlphaLong();

            case SS_IS_MANUAL:
                return serviceState.getIsManualSelection();

            case SS_OPERATOR_NUM:
                return serviceState.getOperatorNumeric();

            case SS_ROAMING:
                return serviceState.getRoaming();

            case SS_STATE:
                return serviceState.getState();

            case SS_CELL_BANDWIDTHS:
                if (serviceState != null && version >= Build.VERSION_CODES.P) {
                    // Arrays.toString renders the bandwidth array as text such as "[20000,
                    // 10000]", or as "null" if the array itself is null.
                    return Arrays.toString(serviceState.getCellBandwidths());
                } else {
                    return null;
                }

            case NETWORK_REGISTRATION_INFO:
                if (serviceState != null && version >= Build.VERSION_CODES.R) {
                    List<NetworkRegistrationInfo> networkRegistrationInfo = this.serviceState.getNetworkRegistrationInfoList();
                    JSONArray networkRegistrationArr = new JSONArray();
                    // Each entry becomes a JSON object with seven keys, and the whole array is
                    // serialized into a single string column.
                    for(NetworkRegistrationInfo nri: networkRegistrationInfo){
                        // An entry whose put throws JSONException is left out, and the loop goes
                        // on with the next entry.
                        try {
                            JSONObject networkRegistrationJsonElement = new JSONObject();
                            networkRegistrationJsonElement.put("domain", nri.getDomain());
                            networkRegistrationJsonElement.put("transport_type", nri.getTransportType());
                            networkRegistrationJsonElement.put("registration_state", nri.isRegistered());
                            networkRegistrationJsonElement.put("roaming_type", nri.isRoaming());
                            networkRegistrationJsonElement.put("access_network_technology", nri.getAccessNetworkTechnology());
                            networkRegistrationJsonElement.put("available_services", nri.getAvailableServices());
                            networkRegistrationJsonElement.put("cell_identity", nri.getCellIdentity());
                            networkRegistrationArr.put(networkRegistrationJsonElement);
                        } catch(JSONException e) {
                            // Possible exception inserting data into JSON output
                        }
                    }
                    // An empty registration list yields "[]".
                    return networkRegistrationArr.toString();
                } else {
                    return null;
                }

            case SS_STRING_VALUE:
                return serviceState != null ? serviceState.toString() : "";
            case SS_IS_USING_CARRIER_AGGREGATION: {
                String serviceStateValue = serviceState != null ? serviceState.toString() : "";
                Boolean isCarrierAggregation = null;
                // Only the first match counts. For "mIsUsingCarrierAggregation=true" the whole
                // match contains "true" and gives true; with no match the value stays null, not
                // false.
                Matcher matcher = CARRIER_AGGREGATION_PATTERN.matcher(serviceStateValue);
                if (matcher.find()) {
                    isCarrierAggregation = matcher.group().contains("true");
                }
                return isCarrierAggregation;
            }
            case SS_UPDATE_TIME:
                // Wall-clock milliseconds set by handleServiceState, or 0 if never set.
                return updateTime;
        }
        // No current constant reaches this, since every ServiceStateField has a case.
        return null;
    }

    @Override
    public ContentValues fillContentValues(ContentValues cv) {
        // Every field is passed, so columns the running API level cannot read are passed as null
        // values.
        for (ServiceStateField column : ServiceStateField.values()) {
            SdkHelpers.putContentValue(cv, column.getName(), getValue(column));
        }
        return cv;
    }

    /**
     * Declaration order sets the write order in fillContentValues. The version numbers mark when
     * each column was added.
     */
    public enum ServiceStateField implements ColumnSpec {

        /**
         * Constant names are the column names via getName, so renaming one changes the stored
         * column.
         */
        SS_OPERATOR_ALPHA(3_000_000, String.class), //
        SS_OPERATOR_ALPHA_LNG(3_000_000, String.class), //
        SS_IS_MANUAL(3_000_000, Boolean.class), //
        SS_OPERATOR_NUM(3_000_000, String.class), //
        SS_ROAMING(3_000_000, Integer.class), //
        SS_STATE(3_000_000, Integer.class), //
        SS_CELL_BANDWIDTHS(3_047_000, String.class), //
        SS_STRING_VALUE(3_048_000, String.class), //
        SS_IS_USING_CARRIER_AGGREGATION(3_048_000, Boolean.class), //
        SS_UPDATE_TIME(3_059_000, Time.class),
        NETWORK_REGISTRATION_INFO(3_061_000, String.class);

        public final int version;
        public final Class type;

        /**
         * Takes the version for getVersionAdded and the declared value type for getType.
         */
        ServiceStateField(int version, Class type) {
            this.type = type;
            this.version = version;
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public int getVersionAdded() {
            return version;
        }
    }
}
