// Stand-in for Capacitor's Android runtime: one JavaScript call, its options and its outcome.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {

    /** Receives the outcome: the resolved data, or null and the rejection's message. */
    public interface Callback {
        void settled(JSObject result, String errorMessage);
    }

    private final JSONObject data;
    private final Callback callback;

    public PluginCall(JSONObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.settled(result, null);
    }

    public void reject(String message) {
        callback.settled(null, message);
    }
}
