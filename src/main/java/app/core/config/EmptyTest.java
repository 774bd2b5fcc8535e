/*
 * Video test config backed by an empty JSON object, returned when no test can be chosen.
 */
package app.core.config;

import app.sdk.config.VideoTestConfig;

import org.json.JSONObject;

public class EmptyTest extends VideoTestConfig {

    public EmptyTest() {
        super(new JSONObject());
    }

}
