/*
 * Stand-in for Firebase Cloud Messaging's client: topic subscriptions are kept on this device
 * instead of being sent to Google's servers.
 */
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    public final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() { return INSTANCE; }
    public void subscribeToTopic(String topic) { topics.add(topic); }
    public void unsubscribeFromTopic(String topic) { topics.remove(topic); }
}
