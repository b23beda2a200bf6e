/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging
 * client), written for this project; the real client needs Google's build-time configuration and
 * back end. getToken() gives a made-up registration token, generated once per install and kept in
 * the app's private SharedPreferences (in memory only when there is no Application). No message
 * ever arrives from a server: a test delivers one by calling onMessageReceived on the service.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging.stand_in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;
    private static Object instanceOwner;
    private String token;

    private FirebaseMessaging() {}

    public static synchronized FirebaseMessaging getInstance() {
        Object app = ActivityThread.currentApplication();
        if (instance == null || app != instanceOwner) {
            instance = new FirebaseMessaging();
            instanceOwner = app;
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            Application app = ActivityThread.currentApplication();
            SharedPreferences prefs = app == null ? null
                    : app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            token = prefs == null ? null : prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                if (prefs != null) prefs.edit().putString(KEY_TOKEN, token).apply();
            }
        }
        // The task is already complete when returned, whereas the real client's task finishes only
        // after it contacts the messaging back end.
        return Tasks.forResult(token);
    }
}
