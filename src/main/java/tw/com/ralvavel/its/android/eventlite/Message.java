/*
 * Gson fills the nested appId, payload and notification fields by reflection, with no setters. A
 * push that lacks a part leaves that field null, so a reader walking
 * getPayload().getNotification() must check each step.
 */
package tw.com.ralvavel.its.android.eventlite;

/**
 * Push payload from the message center, read by ExternalReceiver with Gson.
 */
public class Message {
    private String appId;
    private Payload payload;

    public String getAppId() {
        return appId;
    }

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {
        private Notification notification;

        public Notification getNotification() {
            return notification;
        }
    }

    public static class Notification {
        private String title;
        private String body;

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
