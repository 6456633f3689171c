/* Stand-in for Firebase Authentication's credential: here a Google ID token (see FirebaseAuth). */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
