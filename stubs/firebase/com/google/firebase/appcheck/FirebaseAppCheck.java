/*
 * Stand-in for Firebase App Check (a device attestation service, not rebuilt here): each app's
 * FirebaseAppCheck keeps the provider factory installed on it.
 */
package com.google.firebase.appcheck;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseAppCheck {
    private static final Map<String, FirebaseAppCheck> INSTANCES = new HashMap<>();
    private AppCheckProviderFactory factory;

    private FirebaseAppCheck() {}

    public static synchronized FirebaseAppCheck getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app.getName(), name -> new FirebaseAppCheck());
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        this.factory = factory;
    }
}
