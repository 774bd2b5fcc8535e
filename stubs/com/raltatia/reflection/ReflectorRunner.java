package com.raltatia.reflection;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the reflection library's runner (the library is not served anywhere). For each
 * service that the config names it takes the service object from the provider and reads the asked
 * members by reflection, then reports the values to the listener. It runs on the caller's thread.
 * Only the members the SDK calls are here.
 */
public class ReflectorRunner {
    private final SystemServiceProvider provider;
    private final ReflectorListener listener;

    public ReflectorRunner(Context context, SystemServiceProvider provider, ReflectorListener listener) {
        this.provider = provider;
        this.listener = listener;
    }

    public void start(ReflectionConfig config) {
        if (config == null || config.members.isEmpty()) {
            listener.onError(ReflectorListener.ReflectionStatus.CONFIGURATION_NOT_PROVIDED);
            return;
        }
        JSONObject values = new JSONObject();
        try {
            for (Map.Entry<String, List<String>> entry : config.members.entrySet()) {
                Object service = provider.getSystemService(entry.getKey());
                if (service == null) {
                    values.put(entry.getKey(), JSONObject.NULL);
                    continue;
                }
                JSONObject serviceValues = new JSONObject();
                for (String member : entry.getValue()) {
                    serviceValues.put(member, read(service, member));
                }
                values.put(entry.getKey(), serviceValues);
            }
        } catch (JSONException e) {
            // Names are non-null strings, so put does not throw here.
        }
        listener.onResult(values);
    }

    /**
     * The value of a public method without arguments, else of a public field, of that name; JSON
     * null when there is none or reading it fails (a missing permission, for one).
     */
    private static Object read(Object service, String member) {
        Object value;
        try {
            Method method = service.getClass().getMethod(member);
            value = method.invoke(service);
        } catch (NoSuchMethodException e) {
            try {
                Field field = service.getClass().getField(member);
                value = field.get(service);
            } catch (Exception fieldError) {
                return JSONObject.NULL;
            }
        } catch (Exception e) {
            return JSONObject.NULL;
        }
        if (value == null) {
            return JSONObject.NULL;
        }
        Object wrapped = JSONObject.wrap(value);
        return wrapped != null ? wrapped : String.valueOf(value);
    }
}
