/*
 * Gives plugin methods typed reads, with defaults, of the JSON arguments the page sent with a
 * call. MainActivity parses the argument text, and PluginBase.call wraps the result here.
 */
package com.garvalio.fm.core;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 页面传来的具名参数
 */
public class PluginRequest {
    private final JSONObject arguments;

    PluginRequest(JSONObject arguments) {
        this.arguments = arguments;
    }

    public String getString(String key, String defaultValue) {
        // optString turns a present non-string value into text, so 5 becomes "5"; only a missing
        // key gives the default.
        return arguments.optString(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return arguments.optBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        // Numbers and numeric strings are converted, so 2.9 gives 2; other values give the
        // default.
        return arguments.optInt(key, defaultValue);
    }

    public JSONArray getJSONArray(String key, JSONArray defaultValue) {
        JSONArray value = arguments.optJSONArray(key);
        return value != null ? value : defaultValue;
    }

    public Object get(String key, Object defaultValue) {
        // Unlike the other getters, a key present with JSON null returns that null marker rather
        // than the default.
        return arguments.has(key) ? arguments.opt(key) : defaultValue;
    }
}
