/*
 * Keeps the Application instance in a static field so code without a context can reach one.
 * Installs a crash handler that stores the stack trace through DatabaseManager and then passes the
 * exception on to the handler that was installed before it.
 */
package com.briritro.framecapture;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FCApplication extends Application {
    public final static String TAG = "FC/FCApplication";

    private static FCApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getAppContext and getAppResources work from here on; before onCreate the
        // first gives null and the second throws.
        sInstance = this;

        // The stack trace is stored before the process dies; the next MainActivity.onResume shows it.
        final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                StringWriter trace = new StringWriter();
                ex.printStackTrace(new PrintWriter(trace));
                // The finally block passes the exception on even if the database write throws.
                try {
                    DatabaseManager.getInstance(FCApplication.this).setCrashReport(trace.toString());
                } finally {
                    // The system handler ends the process, as without this handler.
                    if (systemHandler != null)
                        systemHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

    public static Context getAppContext() {
        return sInstance;
    }

    public static Resources getAppResources() {
        return sInstance.getResources();
    }
}
