package app.measurement.scheduling;

import org.json.JSONObject;

/**
 * Body of the daily report that PayloadUploader posts. Its content comes with the upload issue
 * (7); until then the report is an empty JSON object.
 */
public class ReportBuilder {

    public JSONObject buildPayload() {
        return new JSONObject();
    }
}
