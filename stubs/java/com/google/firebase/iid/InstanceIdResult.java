// Stand-in for Firebase Instance ID's com.google.firebase.iid.InstanceIdResult: the token that
// FirebaseInstanceId issued.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
