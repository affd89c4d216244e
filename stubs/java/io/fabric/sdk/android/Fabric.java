/*
 * Stand-in for Fabric's SDK, an analytics service that no registry here serves. Only what the app
 * calls: with() starts the given Answers kit, which then logs the app's events.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.answers.Answers;

public class Fabric {

    public static Fabric with(Context context, Answers... kits) {
        for (Answers kit : kits) {
            Answers.start(kit);
        }
        // A new Fabric each call and the context is ignored, unlike the real one's shared
        // singleton.
        return new Fabric();
    }
}
