// Stand-in for Firebase Analytics (not the SDK): logged events are kept in memory, nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    /** One logged event: its name and a copy of its parameters. */
    public static class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    private static final List<Event> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (events) {
            events.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    /** The events logged so far, oldest first. */
    public static List<Event> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
