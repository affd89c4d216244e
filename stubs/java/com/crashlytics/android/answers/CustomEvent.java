/*
 * Stand-in for Crashlytics Answers' custom event: a named event for Answers.logCustom.
 */
package com.crashlytics.android.answers;

/**
 * Has no custom attribute methods, unlike the real CustomEvent.
 */
public class CustomEvent {

    private final String name;

    public CustomEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
