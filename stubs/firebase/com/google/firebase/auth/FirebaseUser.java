/* Stand-in for Firebase Authentication's signed-in account (see FirebaseAuth). */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseUser {
    private final String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    private final String email;
    private boolean emailVerified;
    private boolean verificationOpened;

    FirebaseUser(String email, boolean emailVerified) {
        this.email = email;
        this.emailVerified = emailVerified;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** Refreshes the account: a verification link sent before counts as opened now. */
    public Task<Void> reload() {
        emailVerified |= verificationOpened;
        return Tasks.forResult(null);
    }

    public Task<Void> sendEmailVerification() {
        verificationOpened = true;
        return Tasks.forResult(null);
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored, and the token is a plain dotted string of uid and time, not the
        // signed JWT Firebase returns.
        return Tasks.forResult(new GetTokenResult("stand-in." + uid + "." + System.currentTimeMillis()));
    }
}
