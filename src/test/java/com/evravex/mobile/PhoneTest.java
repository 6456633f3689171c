/*
 * Checks the phone features the page reaches through the bridge and the WebViewClient: locating
 * the phone, notification, microphone and location permissions, sharing the installed package,
 * app-settings links and contact links. Permission prompts are answered with App.answerPermission,
 * and started activities are read from the shadow activity. Location is driven through
 * LocationManager's shadow. Link taps use a hand-built WebResourceRequest whose gesture flag
 * decides whether anything starts.
 */
package com.evravex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    @Test
    public void locatePhoneAsksForLocationThenReportsIt() throws Exception {
        // Phone location needs a signed-in, licensed app; without one it is refused.
        App app = App.licensed("locate@example.com");
        LocationManager locations = app.activity.getSystemService(LocationManager.class);
        // With Location off, a granted permission still ends in a message asking the user to turn
        // settings on.
        shadowOf(locations).setLocationEnabled(false);
        app.pairing().locatePhone();
        app.answerPermission(true);
        assertEquals("", app.event("phone-permissions"));
        assertEquals("Turn on Location and Wi-Fi in Android, then try again.", app.event("phone-location"));

        shadowOf(locations).setLocationEnabled(true);
        // The network provider is enabled because the simulated fix is reported from it.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        app.pairing().locatePhone();
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(6.92708);
        here.setLongitude(79.86124);
        shadowOf(locations).simulateLocation(here);
        // 6.92708 and 79.86124 are rounded to three decimals, giving 6.927° and 79.861°, and
        // labelled approximate.
        assertEquals("6.927°, 79.861° (approximate)", app.event("phone-location"));
    }

    @Test
    public void notificationsAndPermissionsFromThePage() throws Exception {
        App app = App.start();
        assertFalse(app.pairing().notificationsEnabled());
        app.pairing().requestNotifications();
        app.answerPermission(false);
        // The refusal's event is consumed; its value is not checked.
        app.event("notifications-result");
        app.pairing().requestNotifications(); // asked once: now the settings screen
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());

        app.pairing().requestMicrophone();
        app.answerPermission(false);
        assertEquals("Microphone access is off.", app.event("phone-permissions"));
        // After the answers, the status getters show the refusal (microphone false) and the grant
        // (location true).
        assertFalse(app.pairing().microphoneEnabled());
        app.pairing().requestLocation();
        app.answerPermission(true);
        assertEquals("", app.event("phone-permissions"));
        assertTrue(app.pairing().locationEnabled());
    }

    @Test
    public void shareAppSendsACopyOfTheInstalledPackage() throws Exception {
        App app = App.start();
        // The host's part: Robolectric gives the app no package file, so it gets the built one.
        File installed = new File("target/robot-x.ap_");
        // sourceDir is pointed at the built package file, which shareApp copies into the cache
        // under a fixed name.
        app.activity.getApplicationInfo().sourceDir = installed.getAbsolutePath();
        app.pairing().shareApp();
        assertEquals("", app.event("share-result"));
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream is offered through the sharedapp FileProvider authority for that cache file,
        // inside a chooser intent.
        assertEquals("content://com.evravex.mobile.sharedapp/shared-app/ROBOT-X.apk",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Equal bytes show the cached copy is complete.
        assertArrayEquals(Files.readAllBytes(installed.toPath()),
                Files.readAllBytes(new File(app.activity.getCacheDir(), "shared-app/ROBOT-X.apk").toPath()));
    }

    @Test
    public void appSettingsFromThePageAndTheManageLink() throws Exception {
        App app = App.start();
        app.pairing().appInfo();
        Intent settings = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.evravex.mobile", settings.getDataString());

        // Both links finish the activity at once. Only manage/app opens the app details screen,
        // and the other link starts nothing.
        for (String link : new String[] {"robotx://manage/app", "robotx://manage/other"}) {
            ActivityController<ManageAppActivity> manage = Robolectric.buildActivity(ManageAppActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
            assertTrue(manage.get().isFinishing());
            Intent opened = shadowOf(manage.get()).getNextStartedActivity();
            // Intents are compared in toUri form because Intent has no value equality.
            assertEquals(link.endsWith("app") ? settings.toUri(0) : null, opened == null ? null : opened.toUri(0));
        }
    }

    /**
     * A main-frame GET with no redirect and no headers, so only the URL and the gesture flag vary
     * between taps.
     */
    private static WebResourceRequest tap(String url, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void tappedContactLinksOpenTheDialerOrMail() throws Exception {
        App app = App.start();
        WebViewClient client = shadowOf(app.page).getWebViewClient();
        // Without a user gesture the tel: load is still consumed (true), but no dialer is started.
        assertTrue(client.shouldOverrideUrlLoading(app.page, tap("tel:+94110000000", false)));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        client.shouldOverrideUrlLoading(app.page, tap("tel:+94110000000", true));
        assertEquals(Intent.ACTION_DIAL, shadowOf(app.activity).getNextStartedActivity().getAction());
        // A tapped mailto: link opens ACTION_SENDTO with the same URI as its data.
        client.shouldOverrideUrlLoading(app.page, tap("mailto:support@robot-x-seed-planter.example", true));
        Intent mail = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@robot-x-seed-planter.example", mail.getDataString());
    }
}
