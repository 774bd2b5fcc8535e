/*
 * Wraps one JSON object from the remote config and reads typed values from it. When a key is
 * missing or holds the wrong type, it returns the given default, or a new empty array or object.
 */
package app.core.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigGroup {
    public JSONObject json;

    public ConfigGroup(JSONObject json) {
        this.json = json;
    }

    /**
     * Catches every exception, not only JSONException, so a null json also yields the default.
     */
    public boolean getBooleanOr(String key, boolean defaultValue) {
        try {
            return json.getBoolean(key);
        } catch (Exception ignored) {
        }
        return defaultValue;
    }

    public JSONArray getArrayOrEmpty(String key) {
        try {
            return json.getJSONArray(key);
        } catch (JSONException ignored) {
        }
        return new JSONArray();
    }

    public JSONObject getObjectOrEmpty(String key) {
        try {
            return json.getJSONObject(key);
        } catch (JSONException ignored) {
        }
        return new JSONObject();
    }

    /**
     * The default applies only when getString throws; a number or boolean stored under the key
     * comes back as its text.
     */
    public String getStringOr(String key, String defaultValue) {
        try {
            return json.getString(key);
        } catch (JSONException ignored) {
        }
        return defaultValue;
    }

}
