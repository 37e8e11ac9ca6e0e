// Stand-in for Capacitor's Android runtime: the base of a plug-in, its Context and its event listeners.
package com.getcapacitor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {
    private Context context;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns whatever setContext stored, or null before it is called; Capacitor's own Plugin has
     * no setContext and gets its Context from the bridge.
     */
    public Context getContext() {
        return context;
    }

    public void load() {
    }

    public void handleOnDestroy() {
    }

    /** Listens for an event; events kept while nobody listened are delivered now. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
        List<JSObject> kept = retained.remove(eventName);
        if (kept != null) {
            kept.forEach(listener);
        }
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<Consumer<JSObject>> eventListeners = listeners.get(eventName);
        if (eventListeners != null && !eventListeners.isEmpty()) {
            eventListeners.forEach(listener -> listener.accept(data));
        } else if (retainUntilConsumed) {
            retained.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
        }
    }
}
