/*
 * Exercises the RobotCrop assistant bridge, which the tests can reach only through App.call
 * reflection. Question and photo sends are checked through the reply, photo, busy and error events
 * the page receives. Each reply text shows the MODEL prefix, any photo size and a turn number,
 * which reveals how the chat history is kept. Other tests cover the licence gate and input limits,
 * parsing of the history the page supplies, dictation through the system voice screen or an
 * installed recognizer, and read-aloud through TextToSpeech. Photos are a temp JPEG returned to
 * the picker, or written where the camera intent points.
 */
package com.evravex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CropTest {
    /**
     * Every asserted reply starts with this prefix, followed by the question, the photo size if
     * there is one, and the turn.
     */
    private static final String MODEL = "gemini-4-hydrogen answers";

    /**
     * Writes a blank 640×480 JPEG and creates its parent folders, which the camera path needs for
     * the crop-camera cache folder. The size reappears as 640×480 in replies.
     */
    private static void jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    @Test
    public void cropAssistantAnswersQuestionsAndPhotos() throws Exception {
        App app = App.licensed("crop@example.com");
        Object crop = app.crop();
        // The second send arrives while the first is still pending, so it is refused with
        // crop-error rather than queued; the first then replies as turn 1.
        App.call(crop, "send", "Why are the leaves yellow?", "[]");
        App.call(crop, "send", "And now?", "[]");
        assertEquals("Wait for the current question or photo to finish.", app.event("crop-error"));
        assertEquals(MODEL + ": “Why are the leaves yellow?” (turn 1)", app.event("crop-reply"));
        assertEquals("", app.event("crop-photo")); // a reply clears the photo that went with it

        File picked = File.createTempFile("leaf", ".jpg");
        jpeg(picked);
        // false picks from the gallery. The page sees busy "1" until the picked file has been
        // handled, then an empty busy event.
        App.call(crop, "photo", false);
        assertEquals("1", app.event("crop-photo-busy"));
        // answer idles the looper and then returns this result to the last activity started for a
        // result, here the picker.
        app.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertNotEquals("", app.event("crop-photo"));
        assertEquals("", app.event("crop-photo-busy"));
        // An empty question with a photo is accepted: the reply shows a default prompt in its
        // place and counts as turn 2 of the same chat.
        App.call(crop, "send", "", "[]");
        assertEquals(MODEL + " on a 640×480 photo: “Describe the plant photo and suggest what to check.” (turn 2)",
                app.event("crop-reply"));
        assertEquals("", app.event("crop-photo"));

        // true starts the camera, whose output URI points into the cache's crop-camera folder
        // through the cropphotos FileProvider authority.
        App.call(crop, "photo", true);
        ShadowActivity.IntentForResult camera = shadowOf(app.activity).peekNextStartedActivityForResult();
        assertEquals("content://com.evravex.mobile.cropphotos/crop-camera/leaf.jpg",
                camera.intent.getParcelableExtra("output").toString());
        // Nothing writes the camera file under Robolectric, so the test writes it where the URI
        // points before answering RESULT_OK with no data.
        jpeg(new File(app.activity.getCacheDir(), "crop-camera/leaf.jpg"));
        app.answer(Activity.RESULT_OK, null);
        assertNotEquals("", app.event("crop-photo"));
        App.call(crop, "send", "What is this?", "[]");
        // A new photo after an earlier one starts a new chat.
        assertEquals(MODEL + " on a 640×480 photo: “What is this?” (turn 1)", app.event("crop-reply"));
        assertEquals("", app.event("crop-photo"));

        App.call(crop, "photo", false);
        app.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertNotEquals("", app.event("crop-photo"));
        // removePhoto drops the picked photo, which the page learns from an empty crop-photo
        // event.
        App.call(crop, "removePhoto");
        assertEquals("", app.event("crop-photo"));

        // A photo picked while a reply is still on its way goes with the next question.
        App.call(crop, "send", "Which pest?", "[]");
        // The photo is picked right after the send, before its reply arrives. receiveResult
        // delivers the picker result without the looper idle that answer performs first.
        App.call(crop, "photo", false);
        ShadowActivity screen = shadowOf(app.activity);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        Object assistant = ReflectionHelpers.getField(app.activity, "cropAssistant");
        ((ExecutorService) ReflectionHelpers.getField(assistant, "images")).submit(() -> { }).get();
        assertNotEquals("", app.event("crop-photo"));
        // The pending reply still belongs to the question sent without a photo, as turn 2 of the
        // chat started with the camera photo.
        assertEquals(MODEL + ": “Which pest?” (turn 2)", app.event("crop-reply"));
        App.call(crop, "send", "And this one?", "[]");
        // The next question takes the waiting photo. A new photo after an earlier one restarts the
        // chat, so this is turn 1.
        assertEquals(MODEL + " on a 640×480 photo: “And this one?” (turn 1)", app.event("crop-reply"));
    }

    @Test
    public void sendRulesHistoryAndTheLicenceGate() throws Exception {
        // With no sign-in and no licence, sending, listening and phone location are each refused
        // with their own message.
        App app = App.start();
        Object crop = app.crop();
        String verify = "Verify your robot access before opening Vaga AI.";
        App.call(crop, "send", "Why?", "[]");
        assertEquals(verify, app.event("crop-error"));
        App.call(crop, "listen", "en-LK");
        assertEquals(verify, app.event("crop-error"));
        app.pairing().locatePhone();
        assertEquals("Verify your robot access first.", app.event("phone-location"));

        // A fresh, licensed app replaces the first one for the rest of the test.
        app = App.licensed("rules.crop@example.com");
        crop = app.crop();
        // A whitespace-only question and a 2,001-character one get the same message, which names
        // the 2,000-character limit.
        String empty = "Add a question or photo first. Questions can be up to 2,000 characters.";
        App.call(crop, "send", "  ", "[]");
        assertEquals(empty, app.event("crop-error"));
        App.call(crop, "send", "x".repeat(2_001), "[]");
        assertEquals(empty, app.event("crop-error"));

        String pair = "{\"question\":\"q\",\"answer\":\"a\"}";
        // The turn in each reply is the number of kept pairs plus one: turn 5 means four pairs
        // kept, turn 2 one, and turn 1 none.
        String[][] histories = {
                {"[" + String.join(",", java.util.Collections.nCopies(7, pair)) + "]", "(turn 5)"}, // the last four pairs
                {"[" + pair + ",{\"question\":\"q\",\"answer\":\"\"}]", "(turn 2)"}, // a bad pair is skipped
                {"[" + pair + ",{\"question\":\"q\"}]", "(turn 1)"}}; // a malformed history is dropped
        for (String[] history : histories) {
            app.pairing().watchRobot(""); // a new robot view starts a new chat
            RobotTest.applyLicense(app, "RX-009", RobotTest.license(true, "lifetime", null));
            // Each pass starts from a new chat and a freshly applied licence, so only the history
            // argument decides the turn shown.
            App.call(crop, "send", "Next?", history[0]);
            assertEquals(MODEL + ": “Next?” " + history[1], app.event("crop-reply"));
        }
    }

    @Test
    public void voiceDictatesAndReadsAloud() throws Exception {
        App app = App.licensed("voice@example.com");
        Object crop = app.crop();
        // Listening first asks for microphone permission. Granting it yields an empty
        // phone-permissions event, meaning nothing is missing.
        App.call(crop, "listen", "si-LK");
        app.answerPermission(true);
        assertEquals("", app.event("phone-permissions"));
        // No recognizer on this phone: the system voice screen dictates.
        Intent voice = shadowOf(app.activity).peekNextStartedActivityForResult().intent;
        // With no recognition service installed, the app starts ACTION_RECOGNIZE_SPEECH with the
        // requested language tag.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        assertEquals("si-LK", voice.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The result string goes to the page unchanged as crop-dictation.
        app.answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("කොළ කහ පාටයි"))));
        assertEquals("කොළ කහ පාටයි", app.event("crop-dictation"));

        // Registering a service under the RecognitionService filter makes a recognizer available.
        // The next listen then uses SpeechRecognizer in the app and reports crop-voice "1" while
        // listening and "0" when done.
        ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognizer");
        shadowOf(app.activity.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.activity.getPackageManager()).addIntentFilterForService(recognizer,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        App.call(crop, "listen", "en-LK");
        assertEquals("1", app.event("crop-voice"));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("yellow leaves")));
        // The latest recognizer's shadow delivers the results as if speech had ended.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        assertEquals("0", app.event("crop-voice"));
        assertEquals("yellow leaves", app.event("crop-dictation"));
        App.call(crop, "listen", "en-LK");
        assertEquals("1", app.event("crop-voice"));
        // stopListening ends the session early, which is also reported as "0".
        App.call(crop, "stopListening");
        assertEquals("0", app.event("crop-voice"));

        // Only si-LK is made available to the shadow engine. The ta-LK request below relies on
        // that language being missing.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("si-LK"));
        App.call(crop, "speak", "Water the seedlings.", "si-LK");
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Text is spoken only after onInit reports success, so the check comes after the engine is
        // started by hand.
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine has started
        assertEquals("Water the seedlings.", shadowOf(speech).getLastSpokenText());
        assertEquals(Locale.forLanguageTag("si-LK"), shadowOf(speech).getCurrentLanguage());
        // An unavailable language gets feedback, while the engine stays alive for later speech, as
        // the isShutdown check shows.
        App.call(crop, "speak", "Water the seedlings.", "ta-LK");
        assertEquals("This voice is unavailable. Install the language in Android text-to-speech settings.",
                app.event("crop-feedback"));
        assertFalse(shadowOf(speech).isShutdown());
    }
}
