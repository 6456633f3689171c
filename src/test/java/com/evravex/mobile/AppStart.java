package com.evravex.mobile;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start (README): the app in its host, Robolectric, printing what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The JVM's hosts file sends the release site's host to this machine, which serves this folder.
        App app = App.launch(new File("stubs/release-site/www"));
        System.out.println("Update gate: " + app.gateAtStart);
        app.waitUntil(() -> !app.pairing().appUpdateStatus().endsWith("Checking…"));
        print(app);
    }

    private static void print(App app) {
        if (app.gate.getVisibility() == View.VISIBLE) {
            System.out.println("Update gate: " + app.gateText());
        } else {
            System.out.println("Page loaded (assets/index.html), app version " + app.pairing().appVersion());
        }
        System.out.println("Update status: " + app.pairing().appUpdateStatus());
    }
}
