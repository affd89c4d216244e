/*
 * Stand-in for Crashlytics Answers, an analytics service that no registry here serves. Once
 * started through Fabric.with, getInstance hands it out and each custom event is written to the
 * log under the tag "Answers"; before that, getInstance gives null.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static Answers instance;

    public static void start(Answers kit) {
        instance = kit;
    }

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        // The event goes only to the local log; the real kit sends it to its service.
        Log.i("Answers", "Custom event: " + event.getName());
    }
}
