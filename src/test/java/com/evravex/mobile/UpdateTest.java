/*
 * Robolectric tests of the in-app update flow. A newer release keeps the gate up until a retry
 * finds the current version; "Update app" downloads and verifies the package, then passes it to
 * Android's installer once unknown sources are allowed. RobotRelease.parse must reject malformed
 * release metadata, and RobotUpdateDownload.prepare must reject a package whose size, hash or
 * contents don't match and reuse a copy it already verified. The release helper builds metadata
 * from a real file in the site folder, so it matches that file byte for byte.
 */
package com.evravex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /** Publishes a package of the site's folder as version 1.1.0 and gives its release.json. */
    private static String release(String apk, int code) throws Exception {
        // The name follows the ROBOT-X-v<versionName>.apk pattern that apkUrl is expected to
        // produce in releaseParseRules.
        File file = new File(App.SITE, "ROBOT-X-v1.1.0.apk");
        // REPLACE_EXISTING lets later calls overwrite an earlier copy; without it a second call
        // throws FileAlreadyExistsException.
        Files.copy(new File(App.SITE, apk).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Signum 1 keeps a leading 1 bit from making the number negative, and %064x pads with
        // zeros, so a digest that starts with zero bytes still prints as 64 lowercase hex digits.
        String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
        return "{\"versionCode\":" + code + ",\"versionName\":\"1.1.0\",\"apkBytes\":" + bytes.length
                + ",\"apkSha256\":\"" + sha + "\"}";
    }

    private static String text(App app, int id) {
        return ((TextView) app.gate.findViewById(id)).getText().toString();
    }

    @Test
    public void newerReleaseKeepsTheGateUpUntilRetryFindsThisVersion() throws Exception {
        // A versionCode above the running one forces the gate; with no apkBytes or apkSha256 there
        // is no package to download.
        App.publish("{\"versionCode\":2,\"versionName\":\"1.1.0\"}");
        App app = App.launch(App.SITE);
        app.waitUntil(() -> app.pairing().appUpdateStatus().equals("v1.0.0 · Update required"));
        assertEquals(View.VISIBLE, app.gate.getVisibility());
        assertEquals(View.GONE, app.page.getVisibility());
        assertEquals("Update required", text(app, R.id.update_heading));
        assertEquals("Update ROBOT X from v1.0.0 to v1.1.0 to continue.", text(app, R.id.update_description));

        // Without package metadata the button opens the download page.
        assertEquals("Open download page", text(app, R.id.update_open_listing));
        app.gate.findViewById(R.id.update_open_listing).performClick();
        // getNextStartedActivity removes the intent it returns, so each launch is checked once.
        Intent page = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://app-downloads.example/#download", page.getDataString());

        // Publishing the installed version and tapping retry is expected to lift the gate without
        // relaunching the activity.
        App.publish("{\"versionCode\":1,\"versionName\":\"1.0.0\"}");
        app.gate.findViewById(R.id.update_retry).performClick();
        app.waitUntil(() -> app.page.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, app.gate.getVisibility());
        assertEquals("v1.0.0 · Up to date", app.pairing().appUpdateStatus());
    }

    @Test
    public void updateAppDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        // Code 2 with full package metadata makes the button offer the in-app download instead of
        // the web page.
        App.publish(release("update-2.apk", 2));
        App app = App.launch(App.SITE);
        app.waitUntil(() -> app.pairing().appUpdateStatus().endsWith("Update required"));
        Button update = app.gate.findViewById(R.id.update_open_listing);
        assertEquals("Update app", update.getText().toString());
        update.performClick();
        ShadowActivity screen = shadowOf(app.activity);
        // The download finishes off the main thread; once the settings intent appears it is done,
        // so the progress bar reads 100.
        app.waitUntil(() -> screen.peekNextStartedActivityForResult() != null);
        assertEquals(100, ((ProgressBar) app.gate.findViewById(R.id.update_download_progress)).getProgress());

        // Android refuses installs from this app until the user allows them in its settings.
        ShadowActivity.IntentForResult allow = screen.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.intent.getAction());
        assertEquals("In Android settings, allow ROBOT X to install the update.",
                text(app, R.id.update_description));
        // The permission is granted before the result is delivered, so the app can move on to the
        // install step.
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        screen.receiveResult(allow.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult install = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.getAction());
        // The file is served through a content URI from the app's provider, named with the version
        // and a 64-hex hash, and read permission is granted so the installer can open it.
        assertTrue(install.intent.getData().toString().matches(
                "content://com\\.evravex\\.mobile\\.sharedapp/app-updates/ROBOT-X-v1\\.1\\.0-[0-9a-f]{64}\\.apk"));
        assertTrue((install.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Confirm installation in Android.", text(app, R.id.update_description));
        // RESULT_OK from the installer is what the app is expected to report as installed.
        screen.receiveResult(install.intent, Activity.RESULT_OK, null);
        assertEquals("Update installed. Reopen ROBOT X.", text(app, R.id.update_description));
    }

    @Test
    public void releaseParseRules() throws Exception {
        RobotRelease plain = RobotRelease.parse("{\"versionCode\":3,\"versionName\":\"1.2.3\"}");
        assertEquals(3, plain.code);
        // Without apkBytes and apkSha256 there is no update package, though apkUrl is still built
        // from versionName.
        assertFalse(plain.hasUpdatePackage());
        assertEquals("https://robot-x-seed-planter.example/ROBOT-X-v1.2.3.apk", plain.apkUrl().toString());
        // 64 lowercase hex characters, the shape of a SHA-256 value.
        String sha = "0123456789abcdef".repeat(4);
        // 67108864 bytes (64 MiB) is accepted; the list below shows one byte more is refused.
        assertTrue(RobotRelease.parse("{\"versionCode\":3,\"versionName\":\"1.2\",\"apkBytes\":67108864,"
                + "\"apkSha256\":\"" + sha + "\"}").hasUpdatePackage());
        // The bad cases are, in order: a string versionCode, a zero versionCode, a one-part and a
        // suffixed versionName, a hash without a size, a size without a hash, a size over 64 MiB,
        // and an uppercase hash.
        for (String bad : new String[] {
                "{\"versionCode\":\"3\",\"versionName\":\"1.2\"}",
                "{\"versionCode\":0,\"versionName\":\"1.2\"}",
                "{\"versionCode\":3,\"versionName\":\"1\"}",
                "{\"versionCode\":3,\"versionName\":\"1.2-beta\"}",
                "{\"versionCode\":3,\"versionName\":\"1.2\",\"apkBytes\":10}",
                "{\"versionCode\":3,\"versionName\":\"1.2\",\"apkSha256\":\"" + sha + "\"}",
                "{\"versionCode\":3,\"versionName\":\"1.2\",\"apkBytes\":67108865,\"apkSha256\":\"" + sha + "\"}",
                "{\"versionCode\":3,\"versionName\":\"1.2\",\"apkBytes\":10,\"apkSha256\":\""
                        + sha.toUpperCase() + "\"}"}) {
            // parse must throw JSONException for each; returning normally reaches fail with the
            // offending JSON as its message.
            try {
                RobotRelease.parse(bad);
                fail(bad);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void downloadRejectsWrongSizeHashPackageOrVersionAndReusesAVerifiedCopy() throws Exception {
        android.content.Context context = App.start().activity;
        String good = release("update-2.apk", 2);
        // Each variant changes the declared size or hash, or brings another file's metadata or
        // versionCode 3. Because release copies its file on every call, the last call leaves
        // update-2.apk published again, the file good describes.
        String[] rejected = {
                good.replaceAll("\"apkBytes\":\\d+", "\"apkBytes\":100"),
                good.replaceAll("[0-9a-f]{64}", "0".repeat(64)),
                release("other-2.apk", 2),
                release("update-2.apk", 3)};
        for (String json : rejected) {
            try {
                RobotUpdateDownload.prepare(context, RobotRelease.parse(json), percent -> {});
                fail(json);
            } catch (IOException expected) {
            }
        }
        List<Integer> progress = new ArrayList<>();
        File first = RobotUpdateDownload.prepare(context, RobotRelease.parse(good), progress::add);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // With the published file deleted, the second prepare can only succeed from the copy it
        // already verified, and it reports a single 100.
        assertTrue(new File(App.SITE, "ROBOT-X-v1.1.0.apk").delete());
        progress.clear();
        assertEquals(first, RobotUpdateDownload.prepare(context, RobotRelease.parse(good), progress::add));
        assertEquals(List.of(100), progress);
        assertNotEquals(0, first.length());
    }
}
