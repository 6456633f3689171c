/* Stand-in for Firebase Authentication's ID token result (see FirebaseAuth). */
package com.google.firebase.auth;

public final class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
