// Stand-in for Firebase's RemoteMessage (the push service is not available here): a data message without sender or notification part.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public String getFrom() {
        return null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return null;
    }

    public static class Notification {
        String body;

        public String getBody() {
            return body;
        }
    }
}
