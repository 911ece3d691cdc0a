package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance id result (com.google.firebase.iid.InstanceIdResult, firebase-iid):
 * the device's messaging token.
 */
public class InstanceIdResult {
    private final String _token;

    InstanceIdResult(String token) {
        _token = token;
    }

    public String getToken() {
        return _token;
    }
}
