/*
 * Stand-in for Firebase Authentication (a sign-in service, which this build does not rebuild): the
 * members the app calls, with accounts kept in memory for the process. Tasks complete at once and
 * their listeners, like the auth state listeners, run on the main thread, as Firebase's do. No mail
 * leaves this machine: a sent verification link counts as opened, and a reset sends nothing.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Patterns;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        main.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        signIn(null);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return failure("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        if (accounts.containsKey(email)) {
            return failure("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use.");
        }
        if (password.length() < 6) {
            return failure("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.");
        }
        passwords.put(email, password);
        return signIn(account(email, false));
    }

    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        if (!password.equals(passwords.get(email))) {
            return failure("ERROR_INVALID_CREDENTIAL", "The supplied auth credential is incorrect.");
        }
        return signIn(accounts.get(email));
    }

    public Task<Void> sendPasswordResetEmail(@NonNull String email) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return failure("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
        }
        if (!accounts.containsKey(email)) {
            return failure("ERROR_USER_NOT_FOUND", "There is no user record for this address.");
        }
        return Tasks.forResult(null);
    }

    /** Signs in the account of the email in the Google ID token's payload, made verified on first use. */
    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        try {
            // Only the token's middle part is decoded; its signature and expiry are never checked,
            // unlike Firebase, whose servers validate the Google ID token.
            String payload = credential.idToken.split("\\.")[1];
            String email = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE),
                    StandardCharsets.UTF_8)).getString("email");
            FirebaseUser user = accounts.get(email);
            return signIn(user != null ? user : account(email, true));
        } catch (JSONException | RuntimeException unreadable) {
            return failure("ERROR_INVALID_CREDENTIAL", "The Google ID token cannot be read.");
        }
    }

    private FirebaseUser account(String email, boolean verified) {
        FirebaseUser user = new FirebaseUser(email, verified);
        accounts.put(email, user);
        return user;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            main.post(() -> listener.onAuthStateChanged(this));
        }
        return Tasks.forResult(new AuthResult() {});
    }

    private static <T> Task<T> failure(String code, String message) {
        // Every failure here is a plain FirebaseAuthException, whereas Firebase uses subclasses
        // such as FirebaseAuthWeakPasswordException or FirebaseAuthUserCollisionException, so
        // instanceof checks on those types will not match.
        return Tasks.forException(new FirebaseAuthException(code, message));
    }
}
