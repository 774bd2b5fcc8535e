package com.raltatia.reflection;

import org.json.JSONObject;

/**
 * Stand-in for the reflection library's listener (the library is not served anywhere): the runner
 * reports either what it read or why it read nothing. Only the members the SDK uses are here.
 */
public interface ReflectorListener {

    enum ReflectionStatus {
        CONFIGURATION_NOT_PROVIDED
    }

    /**
     * What was read, by service name and then member name, e.g. {"phone": {"getSimState": 5}}. A
     * service or member that could not be read holds JSON null.
     */
    void onResult(JSONObject values);

    void onError(ReflectionStatus status);
}
