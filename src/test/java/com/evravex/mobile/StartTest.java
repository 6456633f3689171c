/*
 * Launches with a published release of versionCode 1 and checks the update gate's first text, then
 * that the page shows, the gate hides, the version reads as up to date, and the loaded HTML
 * contains the robotPairingEvent hook.
 */
package com.evravex.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void gateShowsWhileCheckingThenPageLoadsWithVersion() throws Exception {
        App.publish("{\"versionCode\":1,\"versionName\":\"1.0.0\"}");
        App app = App.launch(App.SITE);
        // gateAtStart is captured at launch, before the check finishes, so it holds the checking
        // message.
        assertEquals("Checking for updates… — Looking for the latest ROBOT X release.", app.gateAtStart);

        app.waitUntil(() -> app.page.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, app.gate.getVisibility());
        assertEquals("1.0.0", app.pairing().appVersion());
        assertEquals("v1.0.0 · Up to date", app.pairing().appUpdateStatus());
        assertEquals(true, shadowOf(app.page).getLastLoadDataWithBaseURL().data.contains("robotPairingEvent"));
    }
}
