package com.evravex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.FrameLayout;

import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import releasesite.ReleaseSite;

/**
 * Starts the app as Android does (FirebaseInitProvider, then MainActivity) with the release site up,
 * lets the update check end, and gives the page's view: its bridges and every event it was sent.
 */
final class App {
    static final File SITE = new File("target/site/release");
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView page;
    final View gate;
    /** What the update gate showed once MainActivity had started, before any check could end. */
    final String gateAtStart;

    private App(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
        FrameLayout screen = (FrameLayout) root.getChildAt(0);
        page = (WebView) screen.getChildAt(0);
        gate = screen.getChildAt(1);
        gateAtStart = gate.getVisibility() != View.VISIBLE ? "hidden" : gateText();
    }

    /** The update gate's heading and description. */
    String gateText() {
        return ((TextView) gate.findViewById(R.id.update_heading)).getText() + " — "
                + ((TextView) gate.findViewById(R.id.update_description)).getText();
    }

    /** Publishes the release that the site serves; {"versionCode":1,...} is this build. */
    static void publish(String releaseJson) throws Exception {
        Files.write(new File(SITE, "release.json").toPath(), releaseJson.getBytes(StandardCharsets.UTF_8));
    }

    static App launch(File site) throws Exception {
        DeviceCredentials.answers = false;
        FirebaseAuth.getInstance().signOut();
        ReleaseSite.serve(site, new File("target/site/site.p12"), "robot-x");
        // Each test has its own app data folder; Android's, and so FileProvider's cache of it, never moves.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.evravex.mobile.firebaseinitprovider");
        App app = new App(Robolectric.buildActivity(MainActivity.class).create().start());
        app.controller.postCreate(null).resume().visible();
        return app;
    }

    /** Starts the app on an up-to-date release and waits for the page. */
    static App start() throws Exception {
        publish("{\"versionCode\":1,\"versionName\":\"1.0.0\"}");
        App app = launch(SITE);
        app.waitUntil(() -> app.page.getVisibility() == View.VISIBLE);
        app.pageFinished();
        return app;
    }

    /** The WebView's part: the page that MainActivity loaded finishes loading. */
    void pageFinished() {
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://robot-x-demo.invalid/");
    }

    MainActivity.PairingBridge pairing() {
        return (MainActivity.PairingBridge) shadowOf(page).getJavascriptInterface("RobotPairing");
    }

    Object crop() {
        return shadowOf(page).getJavascriptInterface("RobotCrop");
    }

    /** Signs a new account in, as the sign-in dialog would, and reads the page's session event. */
    FirebaseUser signUp(String email) throws InterruptedException {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-1");
        assertEquals("signed-in", event("session"));
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /** Starts the app signed in, with a valid licence for the robot it watches: tests of the jobs
     *  behind the licence check begin there, as MainActivity's own licence path would. */
    static App licensed(String email) throws Exception {
        App app = start();
        app.signUp(email);
        assertTrue(RobotTest.applyLicense(app, "RX-009", RobotTest.license(true, "lifetime", null)));
        return app;
    }

    /** Answers the permission that the app asked for last, as the user would. */
    void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    /** Answers the activity that the app started for a result last. */
    void answer(int resultCode, Intent data) throws InterruptedException {
        waitUntil(() -> true);
        ShadowActivity screen = shadowOf(activity);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, resultCode, data);
    }

    /** Calls a bridge method by name, as the page does (CropBridge is private to MainActivity). */
    static void call(Object bridge, String method, Object... arguments) throws Exception {
        for (Method candidate : bridge.getClass().getMethods()) {
            if (candidate.getName().equals(method)) candidate.invoke(bridge, arguments);
        }
    }

    static Object read(String path) {
        return FirebaseDatabase.getInstance().getReference(path).get().getResult().getValue();
    }

    /** Runs the main thread until the condition holds, for work that other threads post to it. */
    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits for the next event of this type after those already read, and gives its value. */
    String event(String type) throws InterruptedException {
        String[] found = new String[1];
        waitUntil(() -> {
            List<String[]> events = ((RecordingWebView) Shadow.extract(page)).events;
            for (String[] event : events) {
                if (event[0].equals(type)) {
                    found[0] = event[1];
                    events.remove(event);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
