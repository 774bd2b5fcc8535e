/*
 * Checks the row CoreResult fills: the builder's name is written first, then each nested
 * MeasurementOutput adds its own columns. A nested result that also writes name therefore
 * overwrites the builder's name.
 */
package app.device.sensor;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import app.sdk.data.result.MeasurementOutput;
import app.sdk.result.ResultStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreResultTest {

    /**
     * Builds a minimal MeasurementOutput that writes one column holding String.valueOf(value), so
     * -97 is stored as the string "-97".
     */
    static MeasurementOutput output(final String column, final Object value) {
        return new MeasurementOutput() {
            @Override
            public ResultStatus getStatus() {
                return ResultStatus.EMPTY;
            }

            @Override
            public ContentValues fillContentValues(ContentValues values) {
                values.put(column, String.valueOf(value));
                return values;
            }
        };
    }

    @Test
    public void compositeRowHoldsEveryNestedResultAfterTheName() {
        CoreResult.Builder builder = new CoreResult.Builder();
        builder.name = "cells";
        builder.results.put(String.class, output("LTE_RSRP", -97));

        ContentValues row = new CoreResult(builder).fillContentValues(new ContentValues());
        assertEquals("cells", row.getAsString("name"));
        assertEquals("-97", row.getAsString("LTE_RSRP"));

        // A nested result that also writes name wins over the trigger.
        builder.results.put(Integer.class, output("name", "probe"));
        row = new CoreResult(builder).fillContentValues(new ContentValues());
        assertEquals("probe", row.getAsString("name"));
        // Two columns remain, name and LTE_RSRP, because the nested name replaced the builder's
        // value instead of adding a column.
        assertEquals(2, row.size());
    }
}
