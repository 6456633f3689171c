/* Replacement for Firebase Realtime Database's error (see FirebaseDatabase). */
package com.google.firebase.database;

public final class DatabaseError {
    public static final int PERMISSION_DENIED = -3;
    private final int code;

    DatabaseError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
