package com.raltatia.reflection;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the reflection library's config (the library is not served anywhere). It holds what
 * the remote config's "reflection" object asks for: each key is a system service name (as given to
 * Context.getSystemService, e.g. "phone"), each value the list of that service's members to read,
 * a public method without arguments or a public field, e.g. {"phone": ["getSimOperatorName"]}.
 * Only the members the SDK calls are here.
 */
public class ReflectionConfig {
    public final Map<String, List<String>> members = new LinkedHashMap<>();

    public ReflectionConfig(JSONObject json) {
        if (json == null) {
            return;
        }
        Iterator<String> services = json.keys();
        while (services.hasNext()) {
            String service = services.next();
            // A service whose value is not a list of names asks for nothing.
            JSONArray names = json.optJSONArray(service);
            if (names == null || names.length() == 0) {
                continue;
            }
            List<String> serviceMembers = new ArrayList<>();
            for (int i = 0; i < names.length(); i++) {
                serviceMembers.add(names.optString(i));
            }
            members.put(service, serviceMembers);
        }
    }
}
