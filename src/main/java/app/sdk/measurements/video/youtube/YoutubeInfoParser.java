/*
 * Splits the answer into URL-decoded fields, stops on a fail status, then reads player_response as
 * JSON and returns the first format URL; every failure, malformed JSON included, leaves as an
 * IOException.
 */
package app.sdk.measurements.video.youtube;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a video info answer: URL-encoded fields, of which player_response is JSON whose
 * streamingData.formats[].url are the playable media.
 */
public class YoutubeInfoParser {

    /**
     * @return the URL of the first format that has one
     * @throws IOException with the answer's reason when the video is not playable
     */
    public String parse(String info) throws IOException {
        Map<String, String> fields = new HashMap<>();
        // Pairs without '=' or with an empty name are dropped, and a repeated name keeps its last
        // value; a=1&b=x%20y maps a to 1 and b to "x y".
        for (String pair : info.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if ("fail".equals(fields.get("status"))) {
            throw new IOException(fields.containsKey("reason") ? fields.get("reason") : "video info failed");
        }
        String playerResponse = fields.get("player_response");
        if (playerResponse == null) {
            throw new IOException("no player_response in video info");
        }
        try {
            JSONObject response = new JSONObject(playerResponse);
            JSONObject playability = response.optJSONObject("playabilityStatus");
            // A missing status counts as OK, so only an explicit other value stops here, with its
            // reason or else the status itself as the message.
            if (playability != null && !"OK".equals(playability.optString("status", "OK"))) {
                throw new IOException(playability.optString("reason", playability.optString("status")));
            }
            // A missing streamingData or formats throws JSONException, which the catch below turns
            // into an IOException.
            JSONArray formats = response.getJSONObject("streamingData").getJSONArray("formats");
            for (int i = 0; i < formats.length(); i++) {
                // With a null default, a format that has no url gives null and is skipped.
                String url = formats.getJSONObject(i).optString("url", null);
                if (url != null) {
                    return url;
                }
            }
            throw new IOException("no playable format in video info");
        } catch (JSONException e) {
            throw new IOException("unreadable player_response: " + e.getMessage());
        }
    }
}
