package app.sdk.config;

import org.json.JSONObject;

/**
 * One entry of the video config's "tests" list: the player name, the chance, in percent, of
 * choosing it, and the video source (the id that the test's URL template takes, or the URL).
 */
public class VideoTestConfig {
    public final String name;
    public final int probability;
    public final String source;

    public VideoTestConfig(JSONObject json) {
        name = json.optString("name");
        probability = json.optInt("probability");
        source = json.optString("source");
    }
}
