/*
 * Runs an in-app crop advice chat: the grower picks or takes a photo, asks a question by typing or
 * by voice, and gets a Gemini reply through Firebase AI, which can also be read aloud. Results
 * reach the UI only through the event callback, as name and value string pairs such as crop-photo,
 * crop-reply and crop-error. A photo goes from pickPhoto to an activity-result callback, then to
 * readPhoto on a worker thread, then back to the UI thread. send attaches the pending photo to a
 * chat message, and finish handles the reply. Version counters and the request reference let reset
 * discard results from work that was started earlier.
 */
package com.evravex.mobile;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.FirebaseApp;
import com.google.firebase.ai.FirebaseAI;
import com.google.firebase.ai.GenerativeModel;
import com.google.firebase.ai.java.ChatFutures;
import com.google.firebase.ai.java.GenerativeModelFutures;
import com.google.firebase.ai.type.Content;
import com.google.firebase.ai.type.GenerateContentResponse;
import com.google.firebase.ai.type.GenerativeBackend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CropAssistant {
  /**
   * Longest accepted question in characters; send checks it, and it is also applied to questions
   * restored from history.
   */
  private static final int MAX_QUESTION = 2_000;
  /**
   * Target for the longest side of the photo sent to the model; decodePhoto subsamples toward it
   * and then scales down to at most this size.
   */
  private static final int IMAGE_SIDE = 1_280;
  /**
   * Passed to the model as its system instruction in createModel, so it applies to every chat
   * started from that model.
   */
  private static final String SYSTEM_INSTRUCTION =
      "You are Waga Mithura (වගා මිතුරා), the ROBOT X crop assistant for growers in Sri Lanka."
          + "\nReply in the language the grower uses, including Sinhala, Tamil, or English."
          + "\nFor a photo without a question, follow the conversation language if there is one."
          + "\nUse clear, short headings and practical steps written as plain text."
          + "\nFor plant symptoms explain what you can observe, plausible causes and how to distinguish them,"
          + "\nlow-risk immediate actions, and what information or photos would narrow the cause."
          + "\nYellow leaves alone do not confirm a nutrient deficiency. Ask about leaf age and pattern,"
          + "\nsoil drainage, watering, and recent fertilizer where relevant. Explain fertilizer options only"
          + "\nwhen the evidence supports them. Ask about crop stage and soil testing before giving rates."
          + "\nDo not invent product registrations or doses. Refer growers to local Department of Agriculture"
          + "\nguidance or an agricultural instructor when the cause is unclear or damage is spreading."
          + "\nPhotos and text are observations, not a laboratory diagnosis. Suggest a clearer photo when needed."
          + "\nStay within crop care and ordinary farm practice. Do not provide instructions to produce, alter,"
          + "\nor spread plant pathogens or pests. Never claim to control the robot or apply a treatment.\n";

  private final ComponentActivity activity;
  /**
   * UI sink that receives an event name and a string value; every result, busy flag and message
   * leaves this class through it.
   */
  private final BiConsumer<String, String> event;
  /**
   * Single camera target in the app cache; each capture overwrites it, and it is deleted once it
   * has been read or the capture is cancelled.
   */
  private final File cameraFile;
  private final ActivityResultLauncher<PickVisualMediaRequest> gallery;
  private final ActivityResultLauncher<Uri> camera;
  private final ActivityResultLauncher<Intent> microphone;
  /**
   * Single worker thread, so photo decodes run one at a time off the UI thread; close shuts it
   * down.
   */
  private final ExecutorService images = Executors.newSingleThreadExecutor();
  private GenerativeModelFutures model;
  private ChatFutures chat;
  private SpeechRecognizer recognizer;
  private TextToSpeech speech;
  private boolean speechReady;
  /**
   * Reply still in flight; while it is non-null send refuses new questions, and finish ignores any
   * future that is no longer this one.
   */
  private ListenableFuture<GenerateContentResponse> request;
  /**
   * Photo waiting to go with the next send; cleared after a successful reply that carried it, or
   * by reset.
   */
  private Bitmap photo;
  /**
   * True from pickPhoto until the picked photo is read or abandoned; it blocks both a second pick
   * and send.
   */
  private boolean photoBusy;
  // Bumped on each new photo request or reset so stale results are ignored.
  private int imageVersion;
  /**
   * Value of imageVersion when each launcher was started, so its result can be checked against any
   * reset that happened in the meantime.
   */
  private int galleryVersion;
  private int cameraVersion;
  private int speechVersion;
  /**
   * Successful replies in the current chat; once it reaches 8, the next send starts a new chat.
   */
  private int turns;
  /**
   * Last photo the current chat has already received; a new photo while this is set forces a new
   * chat.
   */
  private Bitmap chatPhoto;

  /**
   * Registers the three activity-result launchers, which must be registered before the activity is
   * started, so this constructor has to run during activity creation.
   */
  CropAssistant(ComponentActivity activity, BiConsumer<String, String> event) {
    this.activity = activity;
    this.event = event;
    cameraFile = new File(activity.getCacheDir(), "crop-camera/leaf.jpg");
    gallery = activity.registerForActivityResult(
        new ActivityResultContracts.PickVisualMedia(),
        uri -> {
          // A null uri means the picker was dismissed, which only clears the busy state.
          if (uri != null) readPhoto(uri, false, galleryVersion);
          else imageFinished(galleryVersion);
        });
    camera = activity.registerForActivityResult(
        new ActivityResultContracts.TakePicture(),
        saved -> {
          // On cancel or failure the partly written file is removed and no photo is read.
          if (saved) readPhoto(Uri.fromFile(cameraFile), true, cameraVersion);
          else {
            cameraFile.delete();
            imageFinished(cameraVersion);
          }
        });
    microphone = activity.registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), result -> {
          // Drops the dictation if reset ran after the system voice screen opened, or if the
          // screen returned no data.
          if (speechVersion != imageVersion || result.getData() == null) return;
          ArrayList<String> results =
              result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
          if (results != null && !results.isEmpty()) {
            event.accept("crop-dictation", results.get(0));
          }
        });
  }

  /**
   * Takes a new version before launching, so any older pick or decode still running becomes stale.
   */
  void pickPhoto(boolean fromCamera) {
    if (photoBusy) return;
    int version = ++imageVersion;
    photoBusy = true;
    event.accept("crop-photo-busy", "1");
    try {
      if (fromCamera) {
        File directory = cameraFile.getParentFile();
        // The cache subdirectory may not exist yet, and without it the camera app has no file to
        // write to.
        if (!directory.isDirectory() && !directory.mkdirs()) {
          throw new IOException("Camera cache unavailable");
        }
        cameraVersion = version;
        // The camera app writes through a content URI for cameraFile, built with the package name
        // plus .cropphotos as the authority.
        camera.launch(CropPhotoProvider.getUriForFile(
            activity,
            activity.getPackageName() + ".cropphotos",
            cameraFile));
      } else {
        galleryVersion = version;
        gallery.launch(new PickVisualMediaRequest.Builder()
            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
            .build());
      }
    } catch (ActivityNotFoundException | IOException | SecurityException ex) {
      // The launch failed, so the busy state is cleared at once instead of waiting for a result
      // that will never come.
      imageFinished(version);
      event.accept("crop-feedback", "Couldn’t open the camera or photo picker.");
    }
  }

  /**
   * Clears the busy flag only for the current pick, so a late finish from a stale version leaves a
   * newer pick's busy state alone.
   */
  private void imageFinished(int version) {
    if (version == imageVersion) {
      photoBusy = false;
      event.accept("crop-photo-busy", "");
    }
  }

  /**
   * Decodes on the worker thread, then on the UI thread stores the photo and sends the thumbnail,
   * unless the version has moved on in the meantime.
   */
  private void readPhoto(Uri uri, boolean deleteCache, int version) {
    if (version != imageVersion || activity.isDestroyed()) return;
    images.execute(() -> {
      try {
        Bitmap bitmap = decodePhoto(uri);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Small preview sent to the UI as base64 JPEG.
        float thumbnailScale = Math.min(1f, 420f
            / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Example: a 1280 x 960 photo gives scale 420/1280 = 0.328, which makes a 420 x 315
        // thumbnail; smaller photos keep scale 1 and are not enlarged.
        Bitmap.createScaledBitmap(
                bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * thumbnailScale)),
                Math.max(1, Math.round(bitmap.getHeight() * thumbnailScale)),
                true)
            .compress(Bitmap.CompressFormat.JPEG, 82, stream);
        String thumbnail = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
        activity.runOnUiThread(() -> {
          // Checked again here because reset may have run while the decode was in progress.
          if (version != imageVersion) return;
          photo = bitmap;
          event.accept("crop-photo", thumbnail);
          imageFinished(version);
        });
      } catch (IOException | RuntimeException ex) {
        activity.runOnUiThread(() -> {
          if (version != imageVersion) return;
          imageFinished(version);
          event.accept("crop-feedback", "Couldn’t read this photo. Try a clear JPEG or PNG.");
        });
      } finally {
        // Runs on the worker thread whether decoding succeeded or failed, so a camera capture that
        // reached this point is removed either way.
        if (deleteCache) cameraFile.delete();
      }
    });
  }

  /**
   * Reads the stream three times: once for the size only, once to decode with subsampling, and
   * once for EXIF orientation; it then scales the result to at most IMAGE_SIDE on the longest
   * side.
   */
  private Bitmap decodePhoto(Uri uri) throws IOException {
    ContentResolver resolver = activity.getContentResolver();
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    try (InputStream input = resolver.openInputStream(uri)) {
      BitmapFactory.decodeStream(input, null, bounds);
    }
    int originalSide = Math.max(bounds.outWidth, bounds.outHeight);
    // Zero bounds mean the decoder did not recognise the stream as an image.
    if (originalSide < 1) throw new IOException("Invalid image");

    BitmapFactory.Options decode = new BitmapFactory.Options();
    // Doubles the sample size while the subsampled side is still at least twice IMAGE_SIDE; for a
    // 4000 px side, 4000 >= 2560 gives 2, then 2000 < 2560 stops, so the decode is about 2000 px
    // before the final scale to 1280.
    decode.inSampleSize = 1;
    while (originalSide / decode.inSampleSize >= IMAGE_SIDE * 2) decode.inSampleSize *= 2;
    Bitmap source;
    try (InputStream input = resolver.openInputStream(uri)) {
      source = BitmapFactory.decodeStream(input, null, decode);
    }
    if (source == null) throw new IOException("Invalid image");

    // Apply EXIF orientation; unreadable EXIF leaves the image as decoded.
    try (InputStream input = resolver.openInputStream(uri)) {
      // A missing tag defaults to normal orientation, which leaves the matrix as identity.
      int orientation = new ExifInterface(input).getAttributeInt(
          ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      Matrix matrix = new Matrix();
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
        case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
        case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
        case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
        // Transpose and transverse each combine a quarter turn with a mirror.
        case ExifInterface.ORIENTATION_TRANSPOSE -> {
          matrix.setRotate(90);
          matrix.postScale(-1, 1);
        }
        case ExifInterface.ORIENTATION_TRANSVERSE -> {
          matrix.setRotate(-90);
          matrix.postScale(-1, 1);
        }
        default -> {
        }
      }
      // Builds a new bitmap only when there is something to rotate or mirror.
      if (!matrix.isIdentity()) {
        source = Bitmap.createBitmap(
            source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
      }
    } catch (IOException ignored) {
    }

    // The cap is applied after orientation, because rotation swaps width and height; scale never
    // exceeds 1, so small photos are not enlarged.
    float scale = Math.min(1f, IMAGE_SIDE / (float) Math.max(source.getWidth(), source.getHeight()));
    return Bitmap.createScaledBitmap(
        source,
        Math.max(1, Math.round(source.getWidth() * scale)),
        Math.max(1, Math.round(source.getHeight() * scale)),
        true);
  }

  /**
   * Clears only the pending photo; a photo that was already sent stays tracked as chatPhoto.
   */
  void removePhoto() {
    photo = null;
    event.accept("crop-photo", "");
  }

  /**
   * Sends one question, with the pending photo if there is one, on the current chat or on a new
   * chat seeded from historyJson; the reply arrives later in finish.
   */
  void send(String text, String historyJson) {
    if (request != null || photoBusy) {
      event.accept("crop-error", "Wait for the current question or photo to finish.");
      return;
    }
    String question = text == null ? "" : text.trim();
    // A photo alone or text alone is accepted; neither, or text over MAX_QUESTION, is rejected
    // before any network call.
    if ((question.isEmpty() && photo == null) || question.length() > MAX_QUESTION) {
      event.accept("crop-error", "Add a question or photo first. Questions can be up to 2,000 characters.");
      return;
    }
    try {
      // Start a fresh chat after 8 turns or when a new photo follows an earlier one.
      if (chat == null || turns >= 8 || photo != null && chatPhoto != null) {
        // The model survives reset, so it is built once and reused for later chats.
        if (model == null) model = createModel();
        chat = model.startChat(history(historyJson));
        turns = 0;
        chatPhoto = null;
      }
      Content.Builder content = new Content.Builder()
          .setRole("user")
          .addText(question.isEmpty() ? "Describe the plant photo and suggest what to check." : question);
      // Captured so that finish knows which photo this request carried, even if photo changes
      // later.
      Bitmap sentPhoto = photo;
      if (sentPhoto != null) content.addImage(sentPhoto);
      ListenableFuture<GenerateContentResponse> answer = chat.sendMessage(content.build());
      request = answer;
      // The listener runs through runOnUiThread, which keeps all state changes on the UI thread.
      answer.addListener(() -> finish(answer, sentPhoto), activity::runOnUiThread);
    } catch (RuntimeException ex) {
      // A failure while building or sending leaves no request in flight, so the user can retry at
      // once.
      request = null;
      event.accept("crop-error", "Online AI is unavailable. Check the Firebase AI Logic setup and try again.");
    }
  }

  /**
   * Turns the UI history into alternating user and model turns from the last 4 entries, so at most
   * 8 Content items; input over 35,000 characters gives no history at all.
   */
  private static ArrayList<Content> history(String json) {
    ArrayList<Content> out = new ArrayList<>();
    if (json == null || json.length() > 35_000) return out;
    try {
      JSONArray source = new JSONArray(json);
      for (int i = Math.max(0, source.length() - 4); i < source.length(); i++) {
        JSONObject item = source.getJSONObject(i);
        String question = item.getString("question");
        String answer = item.getString("answer");
        // A single bad entry is skipped and the rest are kept, but a missing key or a malformed
        // array throws JSONException and drops the whole history.
        if (question.isEmpty() || answer.isEmpty()
            || question.length() > MAX_QUESTION || answer.length() > 3_000) continue;
        out.add(new Content.Builder().setRole("user").addText(question).build());
        out.add(new Content.Builder().setRole("model").addText(answer).build());
      }
    } catch (JSONException ex) {
      out.clear();
    }
    return out;
  }

  /**
   * Uses a separate FirebaseApp named crop-assistant, created once from the default app's options;
   * App Check is installed only when this code creates that app.
   */
  private GenerativeModelFutures createModel() {
    FirebaseApp app;
    try {
      app = FirebaseApp.getInstance("crop-assistant");
    } catch (IllegalStateException missing) {
      app = FirebaseApp.initializeApp(
          activity.getApplicationContext(), FirebaseApp.getInstance().getOptions(), "crop-assistant");
      CropAppCheck.install(app);
    }
    Content instruction = new Content.Builder().addText(SYSTEM_INSTRUCTION).build();
    GenerativeModel generative = FirebaseAI.getInstance(app, GenerativeBackend.googleAI())
        .generativeModel("gemini-4-hydrogen", null, Collections.emptyList(), Collections.emptyList(),
            null, instruction);
    return GenerativeModelFutures.from(generative);
  }

  /**
   * Runs on the UI thread; a future that is no longer request was cancelled by reset or replaced,
   * so its outcome is dropped.
   */
  private void finish(ListenableFuture<GenerateContentResponse> answer, Bitmap sentPhoto) {
    if (answer != request) return;
    request = null;
    try {
      String text = answer.get().getText();
      // An empty reply is reported as an error and does not count as a turn; the pending photo is
      // kept so it can be sent again.
      if (text == null || text.trim().isEmpty()) {
        event.accept("crop-error", "No answer was returned. Try a clearer photo or a different question.");
        return;
      }
      turns++;
      // Records that the chat has seen a photo, so the next photo starts a new chat.
      if (sentPhoto != null) chatPhoto = sentPhoto;
      // A photo picked while the reply was on its way stays for the next send.
      if (photo == sentPhoto) removePhoto();
      // Reply text is capped at 12,000 characters before it reaches the UI.
      event.accept("crop-reply", text.substring(0, Math.min(text.length(), 12_000)));
    } catch (InterruptedException interrupted) {
      // Restores the interrupt flag, which was cleared when get threw.
      Thread.currentThread().interrupt();
      event.accept("crop-error", "The question was interrupted. Try again.");
    } catch (ExecutionException | RuntimeException failure) {
      event.accept("crop-error", "Gemini could not answer. Check your connection, AI Logic setup or available quota.");
    }
  }

  /**
   * Prefers the in-app SpeechRecognizer and falls back to the system voice input screen when
   * recognition is unavailable, fails to start or reports an unexpected error.
   */
  void listen(String language) {
    stopListening();
    Intent request = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    if (language != null && !language.isEmpty()) {
      request.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale(language).toLanguageTag());
    }
    // Stops any spoken reply so it is not playing while the microphone listens.
    if (speech != null) speech.stop();
    if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
      openSystemVoiceInput(request);
      return;
    }
    try {
      SpeechRecognizer active = SpeechRecognizer.createSpeechRecognizer(activity);
      // Stored before listening starts, so callbacks can tell whether this recognizer is still the
      // active one.
      recognizer = active;
      active.setRecognitionListener(new RecognitionListener() {
        @Override public void onResults(Bundle results) {
          // Ignores late callbacks from a recognizer that stopListening or a newer listen has
          // already replaced.
          if (recognizer != active) return;
          stopListening();
          ArrayList<String> values = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
          if (values == null || values.isEmpty()) {
            event.accept("crop-feedback", "Try speaking again or type your question.");
          } else {
            event.accept("crop-dictation", values.get(0));
          }
        }
        @Override public void onError(int error) {
          if (recognizer != active) return;
          stopListening();
          if (error == SpeechRecognizer.ERROR_NO_MATCH
              || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
            event.accept("crop-feedback", "Try speaking again or type your question.");
          } else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            event.accept("crop-feedback", "Allow the microphone in Android settings to use voice typing.");
          } else {
            // Any other error, such as a network or busy-recognizer error, retries through the
            // system screen with the same intent.
            openSystemVoiceInput(request);
          }
        }
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}
        @Override public void onPartialResults(Bundle partialResults) {}
        @Override public void onEvent(int eventType, Bundle params) {}
      });
      // crop-voice 1 and 0 bracket the listening state; stopListening sends the 0.
      event.accept("crop-voice", "1");
      active.startListening(request);
    } catch (RuntimeException ex) {
      stopListening();
      openSystemVoiceInput(request);
    }
  }

  /**
   * Stores the current imageVersion, so the microphone result is dropped if reset runs before it
   * returns.
   */
  private void openSystemVoiceInput(Intent request) {
    speechVersion = imageVersion;
    try {
      microphone.launch(request);
    } catch (ActivityNotFoundException absent) {
      event.accept("crop-feedback",
          "Voice typing is unavailable on this phone. You can type your question.");
    }
  }

  /**
   * Does nothing when no recognizer is active, so crop-voice 0 is sent only once per recognizer.
   */
  void stopListening() {
    SpeechRecognizer active = recognizer;
    if (active == null) return;
    recognizer = null;
    active.destroy();
    event.accept("crop-voice", "0");
  }

  /**
   * Creates TextToSpeech on first use; the engine starts asynchronously, so the first call runs
   * read from its init callback.
   */
  void speak(String text, String language) {
    if (text == null || text.trim().isEmpty()) return;
    Runnable read = () -> {
      // setLanguage returns a negative code when the language data is missing or not supported.
      if (!speechReady || speech.setLanguage(locale(language)) < 0) {
        event.accept("crop-feedback", "This voice is unavailable. Install the language in Android text-to-speech settings.");
        return;
      }
      // QUEUE_FLUSH replaces anything still being spoken, and text beyond the engine's maximum
      // input length is cut off.
      speech.speak(
          text.substring(0, Math.min(text.length(), TextToSpeech.getMaxSpeechInputLength())),
          TextToSpeech.QUEUE_FLUSH, null, "crop-reply");
    };
    if (speech == null) {
      speech = new TextToSpeech(activity, status -> activity.runOnUiThread(() -> {
        // close may have shut down and cleared speech before initialisation finished.
        if (speech == null) return;
        speechReady = status == TextToSpeech.SUCCESS;
        read.run();
      }));
    } else {
      read.run();
    }
  }

  /**
   * en-LK becomes plain English, Tamil and Sinhala keep their Sri Lankan tags, and any other value
   * falls back to the device locale.
   */
  private static Locale locale(String value) {
    if ("en-LK".equals(value)) return Locale.ENGLISH;
    if ("ta-LK".equals(value) || "si-LK".equals(value)) return Locale.forLanguageTag(value);
    return Locale.getDefault();
  }

  /**
   * Abandons all work in progress: the version bump makes pending photo and dictation results
   * stale, and clearing request makes finish drop the cancelled answer.
   */
  void reset() {
    stopListening();
    imageVersion++;
    photoBusy = false;
    chatPhoto = null;
    photo = null;
    ListenableFuture<GenerateContentResponse> active = request;
    if (active != null) {
      request = null;
      active.cancel(true);
    }
    turns = 0;
    // The next send starts a new chat, seeded only from the history passed to it.
    chat = null;
    if (speech != null) speech.stop();
  }

  /**
   * Final teardown: after this the worker executor accepts no new tasks and the speech engine is
   * released.
   */
  void close() {
    reset();
    images.shutdownNow();
    if (speech != null) speech.shutdown();
    speech = null;
  }
}
