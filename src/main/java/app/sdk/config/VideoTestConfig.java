package app.sdk.config;

import org.json.JSONObject;

/**
 * One entry of the video config's "tests" list: the player name and the chance, in percent, of
 * choosing it.
 */
public class VideoTestConfig {
    public final String name;
    public final int probability;

    public VideoTestConfig(JSONObject json) {
        name = json.optString("name");
        probability = json.optInt("probability");
    }
}
