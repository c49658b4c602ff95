/*
 * Stand-in for Firebase Cloud Messaging's push message: its data map and optional notification
 * payload.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    final Map<String, String> data;
    final Notification notification;

    /**
     * Unlike Firebase's Bundle-based constructor, this takes the data map and notification
     * directly.
     */
    public RemoteMessage(Map<String, String> data, Notification notification) { this.data = data; this.notification = notification; }
    public Map<String, String> getData() { return data; }
    public Notification getNotification() { return notification; }

    public static class Notification {
        final String title, body;
        public Notification(String title, String body) { this.title = title; this.body = body; }
        public String getTitle() { return title; }
        public String getBody() { return body; }
    }
}
