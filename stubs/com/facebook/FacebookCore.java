package com.facebook;

/** Stand-in for the Facebook SDK's set-up: it keeps the application id. */
public class FacebookCore {
    private static String applicationId;

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
