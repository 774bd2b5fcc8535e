/*
 * Carries a public IP string and a local IPs string for one measurement and defines their two
 * columns. Static helpers build the column definitions and the statements that add columns when
 * the schema version changes.
 */
package app.device.sensor.state;

import android.content.ContentValues;

import java.util.List;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.schema.ColumnSpec;
import app.sdk.result.ResultStatus;

public class NetworkAddressRecord implements MeasurementOutput {
    public static String getFieldNames() {
        return SdkHelpers.buildColumnDefinitions(NetworkAddressField.values());
    }

    /**
     * Delegates to SdkHelpers with every field, each of which reports its version added; the
     * versions are passed in the order newVersion, previousVersion.
     */
    public static List<String> getAlterStatements(int previousVersion, int newVersion, String tableName) {
        return SdkHelpers.getAddColumnStatements(newVersion, previousVersion, tableName,
            NetworkAddressField.values());
    }

    public String publicIp;
    public String localIps;

    @Override
    public ResultStatus getStatus() {
        return ResultStatus.EMPTY;
    }

    @Override
    public ContentValues fillContentValues(ContentValues baseContentValues) {
        // Each column is put on every call, so an unset publicIp or localIps is written as null
        // instead of being left out.
        NetworkAddressField[] fields = NetworkAddressField.values();
        for (NetworkAddressField field : fields) {
            Object value = null;
            if (field == NetworkAddressField.PUBLIC_IP) {
                value = publicIp;
            }
            if (field == NetworkAddressField.LOCAL_IPS) {
                value = localIps;
            }
            SdkHelpers.putContentValue(baseContentValues, field.getName(), value);
        }
        return baseContentValues;
    }

    public enum NetworkAddressField implements ColumnSpec {
        /**
         * The first argument is the version added, which reaches the alter-statement helper
         * through getVersionAdded; LOCAL_IPS reports a later one than PUBLIC_IP.
         */
        PUBLIC_IP(3006000, String.class),
        LOCAL_IPS(3070000, String.class),;

        public final Class type;
        public final int version;

        NetworkAddressField(int version, Class type) {
            this.type = type;
            this.version = version;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersionAdded() {
            return version;
        }
    }
}
