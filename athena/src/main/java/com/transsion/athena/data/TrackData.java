/*
 * Each add writes into one JSONObject and returns this, so calls chain. A failed put is logged,
 * that field is left out and the chain goes on.
 */
package com.transsion.athena.data;

import android.os.Bundle;
import android.util.Log;

import com.transsion.athena.utils.AthenaUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields of one event. A Bundle becomes a nested JSON object; toString gives the JSON text that
 * the Track carries.
 */
public class TrackData {

    /**
     * A put on an existing key replaces the value, so a repeated key keeps its last add.
     */
    private final JSONObject json = new JSONObject();

    public TrackData add(String key, String value) {
        return put(key, value);
    }

    public TrackData add(String key, int value) {
        return put(key, value);
    }

    public TrackData add(String key, long value) {
        return put(key, value);
    }

    public TrackData add(String key, boolean value) {
        return put(key, value);
    }

    public TrackData add(String key, Bundle value) {
        JSONObject object = new JSONObject();
        for (String name : value.keySet()) {
            try {
                // Wrapping turns nested collections, arrays and maps into JSON. An entry that
                // fails is logged and skipped while the rest still go in.
                object.put(name, JSONObject.wrap(value.get(name)));
            } catch (JSONException e) {
                AthenaUtils.LOG.e(Log.getStackTraceString(e));
            }
        }
        return put(key, object);
    }

    private TrackData put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            AthenaUtils.LOG.e(Log.getStackTraceString(e));
        }
        // Returned even after a failure, so a chain never breaks on one bad field.
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
