// Stand-in for Firebase Instance ID (not the SDK): a fixed local token.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    public static final String LOCAL_TOKEN = "local-fcm-token-0001";

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return LOCAL_TOKEN;
    }
}
