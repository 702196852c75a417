/*
 * Application subclass that keeps the application context from process start and exposes the two
 * base URLs built from one server address.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.Application;
import android.content.Context;

/**
 * Holds the server addresses the request templates are built on, and the application context for
 * code that has no activity at hand (GNCManager). The server comes from the "gpay.server" system
 * property, so the app can be pointed at another machine without a rebuild.
 */
public class GPayApplication extends Application {

    /**
     * Read once, when the class loads; an unset property falls back to the default.
     */
    private static final String SERVER = System.getProperty("gpay.server", "http://127.0.0.1:8086");

    /**
     * Base URL of the private (signed-in) requests, read by RequestManager.
     */
    public static String url = SERVER + "/api/private";
    /**
     * Base URL of the public requests, read by RequestManager.
     */
    public static String publicUrl = SERVER + "/api/public";

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context outlives every activity, so keeping it in a static field holds
        // no screen in memory.
        context = getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
