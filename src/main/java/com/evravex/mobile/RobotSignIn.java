/*
 * Builds and drives a sign-in dialog backed by Firebase Authentication, offering Google sign-in
 * through Credential Manager or email and password. show constructs the views once, and showMode
 * reshapes those same views for signing in, creating an account or resetting a password. Every
 * request is asynchronous: setBusy locks the controls while it runs, and the completion handlers
 * either unlock them with a message or dismiss the dialog. A null dialog field means nothing is
 * open, and callbacks check it first because setBusy would otherwise dereference a dismissed
 * dialog.
 */
package com.evravex.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.GoogleAuthProvider;

/** Firebase sign-in dialog for ROBOT X: Google or email and password. */
final class RobotSignIn {
    /**
     * The form currently shown. Only showMode changes it, rebuilding texts and visibility to
     * match.
     */
    private enum Mode { SIGN_IN, CREATE, RESET }

    private final MainActivity activity;
    private final FirebaseAuth auth;
    private final CredentialManager credentials;
    /**
     * Resource id of the web client id string, looked up by name. getIdentifier yields 0 when the
     * resource is absent, which signInWithGoogle treats as Google sign-in being unavailable.
     */
    private final int googleClientId;
    /**
     * Non-null only from show until dismissal; the dismiss listener resets it.
     */
    private AlertDialog dialog;
    private EditText email;
    private EditText password;
    private TextView guidance;
    private TextView feedback;
    private Button googleButton;
    private Button submitButton;
    private Button createButton;
    private Button resetButton;
    /**
     * Handle for an account picker still in progress, kept so close can cancel it; either callback
     * clears it.
     */
    private CancellationSignal accountPicker;
    private Mode mode;

    RobotSignIn(MainActivity activity, FirebaseAuth auth) {
        this.activity = activity;
        this.auth = auth;
        credentials = CredentialManager.create(activity);
        googleClientId = activity.getResources().getIdentifier("default_web_client_id", "string", activity.getPackageName());
    }

    void show() {
        // Returns early if a dialog is already open, a user is signed in, or the activity is
        // closing, so repeated calls never stack dialogs.
        if (dialog != null || auth.getCurrentUser() != null || activity.isFinishing()) return;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // Letting the container take focus, together with requestFocus after show, keeps focus off
        // the email field so the keyboard stays down on opening.
        content.setFocusableInTouchMode(true);
        // Converts 24 dp to pixels: at density 2.0 that is 48 px at the sides and 16 px above and
        // below.
        int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding / 3, padding, padding / 3);

        googleButton = addButton(content, "Continue with Google", this::signInWithGoogle);
        guidance = new TextView(activity);
        content.addView(guidance);

        email = new EditText(activity);
        email.setHint("Email address");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setSingleLine(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) email.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
        content.addView(email);

        password = new EditText(activity);
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        content.addView(password);

        feedback = new TextView(activity);
        feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(feedback);

        submitButton = addButton(content, "Sign in with email", this::submitEmail);
        // This button toggles: from sign-in it opens account creation, and from creation or reset
        // it returns to sign-in. The mode is read at click time.
        createButton = addButton(content, "Create account", () ->
                showMode(mode == Mode.SIGN_IN ? Mode.CREATE : Mode.SIGN_IN, ""));
        resetButton = addButton(content, "Forgot password?", () -> showMode(Mode.RESET, ""));

        ScrollView scroller = new ScrollView(activity);
        scroller.addView(content);
        dialog = new AlertDialog.Builder(activity)
                .setView(scroller)
                .setNegativeButton("Cancel", null)
                .create();
        // Clearing the field on every dismissal (Cancel, success or close) lets the next show
        // build a fresh dialog.
        dialog.setOnDismissListener(ignored -> dialog = null);
        dialog.setCanceledOnTouchOutside(false);
        // showMode sets the title, so it must run after create has assigned the dialog.
        showMode(Mode.SIGN_IN, "");
        // FLAG_SECURE keeps the window, with the typed email and password, out of screenshots and
        // non-secure displays.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        content.requestFocus();
    }

    private Button addButton(LinearLayout content, String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(ignored -> action.run());
        content.addView(button);
        return button;
    }

    private void showMode(Mode nextMode, String message) {
        mode = nextMode;
        // Every switch empties the password and clears both field errors, so no typed password or
        // stale error carries across modes.
        password.getText().clear();
        password.setError(null);
        email.setError(null);
        // Google sign-in and the reset link appear only in sign-in mode. Reset mode hides the
        // password because only an address is sent.
        googleButton.setVisibility(mode == Mode.SIGN_IN ? View.VISIBLE : View.GONE);
        password.setVisibility(mode == Mode.RESET ? View.GONE : View.VISIBLE);
        resetButton.setVisibility(mode == Mode.SIGN_IN ? View.VISIBLE : View.GONE);
        createButton.setText(mode == Mode.SIGN_IN ? "Create account" : "Back to sign in");
        password.setHint(mode == Mode.CREATE ? "New ROBOT X password" : "ROBOT X password");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            password.setAutofillHints(mode == Mode.CREATE ? "newPassword" : View.AUTOFILL_HINT_PASSWORD);
        switch (mode) {
            case SIGN_IN:
                dialog.setTitle("Sign in to ROBOT X");
                guidance.setText("Or sign in with your ROBOT X email account.");
                submitButton.setText("Sign in with email");
                break;
            case CREATE:
                dialog.setTitle("Create a ROBOT X account");
                guidance.setText("Use your email address and choose an app password of at least 6 characters.");
                submitButton.setText("Create account");
                break;
            case RESET:
                dialog.setTitle("Reset your ROBOT X password");
                guidance.setText("Enter the email address you used for your ROBOT X account.");
                submitButton.setText("Send reset email");
                break;
        }
        showFeedback(message);
    }

    private void submitEmail() {
        String address = email.getText().toString().trim();
        // In every mode, the trimmed address must match Android's email pattern before any request
        // is made.
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            email.setError("Enter a valid email address.");
            email.requestFocus();
            return;
        }
        if (mode == Mode.RESET) {
            sendReset(address);
            return;
        }
        String appPassword = password.getText().toString();
        boolean creating = mode == Mode.CREATE;
        // Sign-in only rejects an empty password, while creation also needs six characters, so
        // abc12 fails only when creating.
        if (appPassword.isEmpty() || (creating && appPassword.length() < 6)) {
            password.setError(creating ? "Use at least 6 characters." : "Enter your app password.");
            password.requestFocus();
            return;
        }
        // Both Firebase calls end in finishSignIn, which either dismisses the dialog or unlocks it
        // with an error.
        setBusy(true, creating ? "Creating your account\u2026" : "Signing in\u2026");
        (creating ? auth.createUserWithEmailAndPassword(address, appPassword)
                : auth.signInWithEmailAndPassword(address, appPassword))
                .addOnCompleteListener(task -> finishSignIn(task, false));
    }

    private void sendReset(String address) {
        setBusy(true, "Sending reset email\u2026");
        auth.sendPasswordResetEmail(address).addOnCompleteListener(task -> {
            if (dialog == null) return;
            // An unknown address gets the same outcome and message as success, so the reply does
            // not show whether the address has an account.
            if (task.isSuccessful() || "ERROR_USER_NOT_FOUND".equals(errorCode(task.getException()))) {
                setBusy(false, "");
                showMode(Mode.SIGN_IN, "If this email has a ROBOT X password, check your inbox or spam for the reset link.");
            } else {
                setBusy(false, errorMessage(task.getException(), "Couldn\u2019t send the reset email. Try again."));
            }
        });
    }

    private void signInWithGoogle() {
        if (googleClientId == 0) {
            showFeedback("Google sign-in is unavailable in this build. You can still sign in with email.");
            return;
        }
        GetSignInWithGoogleOption googleOption = new GetSignInWithGoogleOption
                .Builder(activity.getString(googleClientId)).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(googleOption).build();
        setBusy(true, "Opening your Google accounts\u2026");
        // A fresh signal is made for each attempt. Passing activity::runOnUiThread as the executor
        // makes the callbacks run on the UI thread, where the views may be touched.
        accountPicker = new CancellationSignal();
        credentials.getCredentialAsync(activity, request, accountPicker, activity::runOnUiThread,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override public void onResult(GetCredentialResponse result) {
                        accountPicker = null;
                        if (dialog != null) finishGoogleSignIn(result.getCredential());
                    }

                    @Override public void onError(GetCredentialException error) {
                        accountPicker = null;
                        if (dialog == null) return;
                        // Backing out of the picker just returns the controls with no message.
                        if (error instanceof GetCredentialCancellationException) {
                            setBusy(false, "");
                        } else if (error instanceof NoCredentialException) {
                            setBusy(false, "No Google account was available. Add one in Android Settings or use email.");
                        } else {
                            setBusy(false, "Couldn\u2019t open Google sign-in. Try again or use email.");
                        }
                    }
                });
    }

    private void finishGoogleSignIn(Credential credential) {
        // Only a custom credential of the Google ID token type is accepted; anything else ends
        // with an error message.
        if (!(credential instanceof CustomCredential) ||
                !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            setBusy(false, "Google didn\u2019t return a sign-in credential. Try again or use email.");
            return;
        }
        GoogleIdTokenCredential googleCredential;
        try {
            // createFrom can throw on malformed credential data, and that failure is reported in
            // the dialog instead of being thrown.
            googleCredential = GoogleIdTokenCredential.createFrom(credential.getData());
        } catch (Exception ignored) {
            setBusy(false, "Couldn\u2019t read the Google sign-in response. Try again.");
            return;
        }
        // The controls stay locked from the picker through the Firebase exchange; finishSignIn
        // releases them.
        showFeedback("Signing in with Google\u2026");
        // Only the ID token is exchanged; the access token argument is null.
        auth.signInWithCredential(GoogleAuthProvider.getCredential(googleCredential.getIdToken(), null))
                .addOnCompleteListener(task -> finishSignIn(task, true));
    }

    private void finishSignIn(Task<AuthResult> task, boolean fromGoogle) {
        if (dialog == null) return;
        if (task.isSuccessful()) {
            // Success only dismisses; the dismiss listener then clears the dialog field.
            dialog.dismiss();
        } else {
            String fallback = fromGoogle ? "Couldn\u2019t sign in with Google. Try again or use email." :
                    "Check your email and ROBOT X password. If you\u2019re new, create an account. You can also reset your password.";
            setBusy(false, errorMessage(task.getException(), fallback));
        }
    }

    void signOut() {
        auth.signOut();
        // Also clears the sign-in state held through Credential Manager. Both success and failure
        // of that clearing are ignored.
        credentials.clearCredentialStateAsync(new ClearCredentialStateRequest(), null,
                activity::runOnUiThread, new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override public void onResult(Void result) {}
                    @Override public void onError(ClearCredentialException error) {}
                });
    }

    /**
     * Dismissing first nulls the dialog field, so any picker callback arriving after the cancel
     * returns without touching the views.
     */
    void close() {
        if (dialog != null) dialog.dismiss();
        if (accountPicker != null) accountPicker.cancel();
    }

    /**
     * Locks or unlocks every control, including Cancel and, through setCancelable, the back key,
     * so the dialog cannot be closed mid-request. It needs a shown dialog, since getButton has no
     * button before then.
     */
    private void setBusy(boolean busy, String message) {
        dialog.setCancelable(!busy);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(!busy);
        email.setEnabled(!busy);
        password.setEnabled(!busy);
        googleButton.setEnabled(!busy);
        submitButton.setEnabled(!busy);
        createButton.setEnabled(!busy);
        resetButton.setEnabled(!busy);
        showFeedback(message);
    }

    private void showFeedback(String message) {
        feedback.setText(message);
        // An empty message hides the line. The polite live region set in show makes accessibility
        // services announce each new message.
        feedback.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static String errorCode(Exception exception) {
        // Yields an empty string for null or for any exception that is not a
        // FirebaseAuthException, which sends errorMessage to its fallback.
        return exception instanceof FirebaseAuthException ? ((FirebaseAuthException) exception).getErrorCode() : "";
    }

    private static String errorMessage(Exception exception, String fallback) {
        // Network and rate-limit failures are recognized by exception type before the auth error
        // code is consulted.
        if (exception instanceof FirebaseNetworkException)
            return "Check your internet connection and try again.";
        if (exception instanceof FirebaseTooManyRequestsException)
            return "Too many attempts. Wait a moment and try again.";
        switch (errorCode(exception)) {
            case "ERROR_INVALID_EMAIL": return "Enter a valid email address.";
            case "ERROR_EMAIL_ALREADY_IN_USE": return "This email already has an account. Sign in or reset your app password.";
            case "ERROR_WEAK_PASSWORD": return "Choose a stronger password with at least 6 characters.";
            case "ERROR_USER_DISABLED": return "This account has been disabled.";
            case "ERROR_OPERATION_NOT_ALLOWED": return "This sign-in method is unavailable. Try the other method.";
            case "ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL":
                return "This account uses a different sign-in method. Use the method you used when creating it.";
            // Unlisted codes, including the empty one, use the caller's fallback text.
            default: return fallback;
        }
    }
}
