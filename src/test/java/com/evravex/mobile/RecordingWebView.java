/*
 * Robolectric WebView shadow that still hands each script to ShadowWebView but also records every
 * robotPairingEvent call, in order, as its first two arguments.
 */
package com.evravex.mobile;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every event the app sends the page; ShadowWebView keeps only the last script. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String[]> events = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String prefix = "window.robotPairingEvent?.(";
        if (script.startsWith(prefix)) {
            try {
                // Bracketing the text between the prefix and the final parenthesis turns the
                // call's arguments into a JSON array, e.g. ("a","b") becomes ["a","b"]; a
                // malformed event script fails the test.
                JSONArray event = new JSONArray("[" + script.substring(prefix.length(), script.length() - 1) + "]");
                events.add(new String[] {event.getString(0), event.getString(1)});
            } catch (JSONException unexpected) {
                throw new AssertionError(script, unexpected);
            }
        }
    }
}
