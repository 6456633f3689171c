/* Replacement for Firebase Realtime Database's server values (see FirebaseDatabase). */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public final class ServerValue {
    /** Stored as the time of the write. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

    private ServerValue() {}
}
