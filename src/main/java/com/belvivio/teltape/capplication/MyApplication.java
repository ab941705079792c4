package com.belvivio.teltape.capplication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities so that logging out can close them all.
 */
public class MyApplication extends Application {
    /**
     * Set in onCreate, so it is null for code that runs before the application is created.
     */
    private static MyApplication instance;
    private final List<Activity> activities = new ArrayList<>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void registerActivity(Activity activity) {
        activities.add(activity);
    }

    public void unregisterActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Forgets the signed-in user and finishes every registered activity.
     */
    public void logout() {
        // commit() writes synchronously, so the user data is gone before any screen closes.
        getSharedPreferences("xml_userinfo", Context.MODE_PRIVATE).edit().clear().commit();
        // Loops over a copy because finishing may lead activities to unregister themselves from
        // the list being walked.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }
}
