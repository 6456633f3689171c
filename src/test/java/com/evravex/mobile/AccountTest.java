/*
 * Drives the sign-in dialog under Robolectric. Each test starts the app with App.start, opens the
 * dialog through the pairing bridge, finds the form by walking the dialog's view tree, and then
 * fills or taps the form's children by position. The email test covers account creation with field
 * checks, sign-out, a wrong password, reset requests and signing in again. The Google test feeds
 * the DeviceCredentials shadow an empty answer first, then a built ID-token credential. Results
 * are read from the page's session events, the bridge's account email, field errors and the
 * feedback text at child 4.
 */
package com.evravex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Set by each test from App.start. openDialog and submit reach the bridge and the main-thread
     * waits through it.
     */
    private App app;
    /**
     * The group that openDialog finds. Its child positions are what field, submit and the tests
     * index into, so reordering the dialog's form breaks every index here.
     */
    private ViewGroup form;

    /** Opens the sign-in dialog from the page; its form is google, guidance, email, password,
     *  feedback, submit, create and reset. */
    private void openDialog() throws Exception {
        // signIn does not show the dialog at once, so the wait below idles the main looper until
        // the latest AlertDialog exists and is showing.
        app.pairing().signIn();
        app.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The decor view wraps the layout in framework containers, so findForm has to descend to
        // the group that directly holds the text fields.
        form = findForm((ViewGroup) dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search: in each group it checks the children in order, recursing into child
     * groups, and returns the first group with an EditText as a direct child. It returns null when
     * the subtree has none.
     */
    private static ViewGroup findForm(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // A single EditText child is enough to mark the form, even though child 0 is the
            // Google button rather than a field.
            if (group.getChildAt(i) instanceof EditText) return group;
            if (group.getChildAt(i) instanceof ViewGroup) {
                ViewGroup found = findForm((ViewGroup) group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The cast is unchecked: only indices 2 and 3 are the email and password fields, and any other
     * index throws ClassCastException.
     */
    private EditText field(int index) {
        return (EditText) form.getChildAt(index);
    }

    /** Types the address and password and taps the submit button; gives the dialog's message. */
    private String submit(String email, String password) throws Exception {
        // Both fields are filled before the click, so the submit handler reads the typed values.
        field(2).setText(email);
        field(3).setText(password);
        form.getChildAt(5).performClick();
        // The condition is always true, yet waitUntil still idles the main looper once, letting
        // the click's posted work run before the message is read.
        app.waitUntil(() -> true);
        // Child 4 is the feedback text. It may be empty when the outcome is a field error or a
        // sign-in.
        return ((TextView) form.getChildAt(4)).getText().toString();
    }

    @Test
    public void createSignOutSignInAndResetWithEmail() throws Exception {
        app = App.start();
        openDialog();
        // Switches the dialog to account creation before the first submit, so the three submits
        // below run as sign-ups.
        form.getChildAt(6).performClick(); // Create account
        submit("not-an-email", "secret-1");
        // An invalid address is reported on the email field itself, not in the feedback text.
        assertEquals("Enter a valid email address.", field(2).getError().toString());
        submit("ana@example.com", "abc12");
        // Five characters fails the 6-character minimum; the next submit, with 8 characters,
        // passes.
        assertEquals("Use at least 6 characters.", field(3).getError().toString());
        submit("ana@example.com", "secret-1");
        // event consumes the first matching session event, so each later call waits for a new one.
        assertEquals("signed-in", app.event("session"));
        assertEquals("ana@example.com", app.pairing().accountEmail());

        // Signing out through the bridge must both send a signed-out event and clear the account
        // email.
        app.pairing().signOut();
        assertEquals("signed-out", app.event("session"));
        assertNull(app.pairing().accountEmail());
        openDialog();
        // A wrong password gets one combined message, whether or not the address has an account.
        assertEquals("Check your email and ROBOT X password. If you’re new, create an account. "
                + "You can also reset your password.", submit("ana@example.com", "wrong-password"));
        // Child 7 switches to reset mode. The password is left empty because a reset request takes
        // only the address.
        form.getChildAt(7).performClick(); // Forgot password?
        String sent = "If this email has a ROBOT X password, check your inbox or spam for the reset link.";
        assertEquals(sent, submit("ana@example.com", ""));
        form.getChildAt(7).performClick();
        // Reset mode is chosen again first. The unknown address gets exactly the same message, so
        // the reply does not tell which addresses have accounts.
        assertEquals(sent, submit("nobody@example.com", ""));
        // The original password still signs in after the reset requests, since no reset link was
        // followed.
        submit("ana@example.com", "secret-1");
        assertEquals("signed-in", app.event("session"));
        assertEquals("ana@example.com", app.pairing().accountEmail());
    }

    @Test
    public void googleSignInThroughCredentialManager() throws Exception {
        app = App.start();
        openDialog();
        // answers makes the DeviceCredentials shadow respond at all. A null type makes it answer
        // with a no-credential error.
        DeviceCredentials.answers = true;
        DeviceCredentials.type = null;
        // Child 0 is the Google button.
        form.getChildAt(0).performClick();
        // The error comes back through the shadow's executor, so the test polls until the feedback
        // view is shown.
        app.waitUntil(() -> form.getChildAt(4).isShown());
        assertEquals("No Google account was available. Add one in Android Settings or use email.",
                ((TextView) form.getChildAt(4)).getText().toString());

        // The token's middle segment is the unpadded, URL-safe Base64 of a JSON object holding the
        // email, in the place of a JWT payload. The other two segments are fixed literals.
        String payload = Base64.encodeToString("{\"email\":\"google.user@example.com\"}".getBytes(),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // The credential is built with the library's own builder, so its type and data Bundle have
        // the form the app's credential handling receives.
        GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
                .setId("google.user@example.com").setIdToken("eyJhbGciOiJSUzI1NiJ9." + payload + ".c2ln").build();
        // Copying the type and data lets the shadow return a plain Credential carrying this token,
        // which the second tap turns into a signed-in session.
        DeviceCredentials.type = google.getType();
        DeviceCredentials.data = google.getData();
        form.getChildAt(0).performClick();
        assertEquals("signed-in", app.event("session"));
        assertEquals("google.user@example.com", app.pairing().accountEmail());
    }
}
