// Stand-in for the XM common SDK's lifecycle monitor (attribution/log service): counts started activities.
package com.xm.xmcommon.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XMActivityLifecycleMonitor {
    private static final List<AppLifeCallback> CALLBACKS = new CopyOnWriteArrayList<>();
    private static Application registeredApp;
    private static volatile int startedCount;

    public interface AppLifeCallback {
        void onAppForeground(Activity activity);

        void onAppBackground(Activity activity);

        void tryTriggerAppForeground();
    }

    private XMActivityLifecycleMonitor() {
    }

    // Registers once per application; a new application starts a new count.
    public static synchronized void register(Application application) {
        if (application == registeredApp) {
            return;
        }
        registeredApp = application;
        startedCount = 0;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (++startedCount == 1) {
                    for (AppLifeCallback callback : CALLBACKS) {
                        callback.onAppForeground(activity);
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (startedCount > 0 && --startedCount == 0) {
                    for (AppLifeCallback callback : CALLBACKS) {
                        callback.onAppBackground(activity);
                    }
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static boolean isAppOnForeground() {
        return startedCount > 0;
    }

    public static void addAppLifeCallback(AppLifeCallback callback) {
        if (callback != null && !CALLBACKS.contains(callback)) {
            CALLBACKS.add(callback);
        }
    }
}
