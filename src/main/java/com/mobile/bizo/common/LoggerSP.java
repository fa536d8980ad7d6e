package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A text log kept in the SharedPreferences file of the given name, one line per log call.
 */
public class LoggerSP {
    private static final String LOG_KEY = "log";

    private final SharedPreferences preferences;

    public LoggerSP(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public synchronized void log(String line) {
        String log = getLog();
        preferences.edit().putString(LOG_KEY, log.isEmpty() ? line : log + "\n" + line).apply();
    }

    public String getLog() {
        return preferences.getString(LOG_KEY, "");
    }
}
