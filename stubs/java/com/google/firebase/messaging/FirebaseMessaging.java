// Stand-in for Firebase's FirebaseMessaging (the push service is not available here): only records the subscribed topics.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    static final FirebaseMessaging instance = new FirebaseMessaging();

    public static final Set<String> subscribedTopics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        subscribedTopics.add(topic);
    }
}
