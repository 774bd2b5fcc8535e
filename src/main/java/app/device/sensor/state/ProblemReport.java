/*
 * Builds a problem-report row. fillContentValues writes every ProblemField column, taking the app
 * QoE and location-context columns from the public fields at the bottom and filling the rest with
 * fixed values. LocationContext converts between the stored integer and its three cases. Callers
 * set the fields before calling fillContentValues, and getStatus reports null.
 */
package app.device.sensor.state;

import android.content.ContentValues;

import app.helpers.SdkHelpers;
import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;
import app.sdk.schema.ColumnSpec;

public class ProblemReport implements MeasurementOutput {

    /**
     * Each constant names one column and carries the number returned by getVersionAdded plus its
     * declared type. getName returns the constant's name, so renaming a constant renames its
     * column.
     */
    public static enum ProblemField implements ColumnSpec {

        RP_PROBLEM_TYPE(3000000, String.class),
        RP_PROBLEM_TYPE_INT(3000000, Integer.class),
        RP_PROBLEM_SUBTYPE(3000000, String.class),
        RP_PROBLEM_SUBTYPE_INT(3000000, Integer.class),
        RP_SENTIMENT_ADJ(3000000,Boolean.class),
        RP_SENTIMENT(3000000,String.class),
        RP_SENTIMENT_INT(3000000, Integer.class),
        RP_DETAIL_ADJ(3000000,Boolean.class),
        RP_DETAIL(3000000,String.class),
        RP_LOC_ADJ(3000000,Boolean.class),
        RP_MAN_LAT(3000000, Double.class),
        RP_MAN_LNG(3000000, Double.class),
        RP_MAN_LOC_CONTEXT(3019000, Integer.class),
        RP_APPQOE_PACKAGE(3022000, String.class),
        RP_APPQOE_ACTIVITY(3022000, String.class),
        RP_APPQOE_LAST_USED(3022000, Integer.class),
        RP_APPQOE_EXPERIENCE(3022000, String.class),
        RP_APPQOE_COMMENT(3022000, String.class),
        RP_CUST_QUESTION_ID(3024000, String.class),
        RP_CUST_QUESTION_TXT(3024000, String.class),
        RP_CUST_RESPONSE_ID(3024000, String.class),
        RP_CUST_RESPONSE_TXT(3024000, String.class);

        public final Class type;
        public final int version;

        ProblemField(int version, Class type) {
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

    /**
     * UNKNOWN stores -1. The -1 initializer on intRepresentation is always overwritten by the
     * constructor.
     */
    public static enum LocationContext {
        UNKNOWN(-1),
        INDOORS(0),
        OUTDOORS(1);

        private int intRepresentation = -1;

        LocationContext(int intRepresentation) {
            this.intRepresentation = intRepresentation;
        }

        public int getIntValue() {
            return intRepresentation;
        }

        /**
         * Only 0 and 1 map to INDOORS and OUTDOORS. Every other value, including -1 and
         * out-of-range numbers such as 5, gives UNKNOWN.
         */
        public static LocationContext from(int intRep) {
            switch(intRep) {
                case 0:
                    return INDOORS;
                case 1:
                    return OUTDOORS;
            }
            return UNKNOWN;
        }
    }


    @Override
    public ContentValues fillContentValues(ContentValues values) {

        // Every column is written, in declaration order, into the caller's ContentValues, which is
        // also returned.
        for (ProblemField field : ProblemField.values()) {
            final String key = field.getName();
            Object value;
            switch (field) {
                // The problem-type, subtype and sentiment integers are fixed at 0, the three
                // adjustment flags at false and the manual coordinates at 0.0, independent of any
                // field.
                case RP_PROBLEM_TYPE_INT:
                    value = Integer.valueOf(0);
                    break;
                case RP_PROBLEM_TYPE:
                    value = null;
                    break;
                case RP_PROBLEM_SUBTYPE_INT:
                    value = Integer.valueOf(0);
                    break;
                case RP_SENTIMENT_INT:
                    value = Integer.valueOf(0);
                    break;
                case RP_SENTIMENT:
                    value = null;
                    break;
                case RP_SENTIMENT_ADJ:
                    value = Boolean.valueOf(false);
                    break;
                case RP_DETAIL_ADJ:
                    value = Boolean.valueOf(false);
                    break;
                case RP_LOC_ADJ:
                    value = Boolean.valueOf(false);
                    break;
                case RP_DETAIL:
                    value = null;
                    break;
                case RP_MAN_LAT:
                    value = Double.valueOf(0.0D);
                    break;
                case RP_MAN_LNG:
                    value = Double.valueOf(0.0D);
                    break;
                // A null context writes null, which keeps an unset context distinct from UNKNOWN,
                // which writes -1.
                case RP_MAN_LOC_CONTEXT:
                    if(locationContext == null) {
                        value = null;
                    } else {
                        value = locationContext.getIntValue();
                    }
                    break;
                case RP_APPQOE_PACKAGE:
                    value = appPackage;
                    break;
                case RP_APPQOE_ACTIVITY:
                    value = appActivity;
                    break;
                // Integer, so a missing last-used value is written as null.
                case RP_APPQOE_LAST_USED:
                    value = appLastUsed;
                    break;
                case RP_APPQOE_EXPERIENCE:
                    value=appExperience;
                    break;
                case RP_APPQOE_COMMENT:
                    value=appComment;
                    break;
                // RP_PROBLEM_SUBTYPE and the four RP_CUST columns have no case and are always
                // written as null.
                default:
                    value = null;
                    break;
            }
            SdkHelpers.putContentValue(values, key, value);
        }

        return values;
    }

    @Override
    public ResultStatus getStatus() {
        // Callers reading the status must handle null.
        return null;
    }

    /**
     * Public and never set by this class; they are read as they stand when fillContentValues runs.
     */
    public String appPackage;
    public String appActivity;
    public Integer appLastUsed;
    public String appExperience;
    public String appComment;
    public LocationContext locationContext;

}
