/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging client),
 * written for this project: an in-memory message a test builds, either from a Bundle as the real
 * class is ("from", "gcm.notification.body", everything else not starting with "google." / "gcm."
 * is data) or with new RemoteMessage.Builder(to).addData(key, value).build() for a data message.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    @SuppressWarnings("deprecation")
    public RemoteMessage(Bundle bundle) {
        Map<String, String> values = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("message_type")
                    && !key.equals("collapse_key") && !key.startsWith("google.")
                    && !key.startsWith("gcm.")) {
                values.put(key, (String) value);
            }
        }
        this.from = bundle.getString("from");
        this.data = Collections.unmodifiableMap(values);
        String body = bundle.getString("gcm.notification.body");
        this.notification = body == null ? null : new Notification(body);
    }

    private RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = null;
    }

    public String getFrom() {
        return from;
    }

    /** Never null; empty for a message without data. */
    public Map<String, String> getData() {
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        return notification;
    }

    /**
     * Holds only the body; the real Notification also has getTitle and other fields, which this
     * stub lacks.
     */
    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    /** Builds a data message; getFrom() of the result is null, as the real builder leaves it. */
    public static class Builder {
        private final Map<String, String> data = new HashMap<>();

        /**
         * The recipient is ignored here, while the real builder records it as the message's
         * destination.
         */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(null, data);
        }
    }
}
