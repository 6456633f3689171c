/*
 * Hosts a locally loaded web page in a WebView and gives it native features through two JavaScript
 * bridges. These cover account sign-in, robot pairing by QR code or typed code, live robot license
 * and telemetry from Firebase Realtime Database, sharing an email address, phone location,
 * notifications, a crop assistant and APK sharing. Results go back to the page as calls to
 * window.robotPairingEvent(type, value). A release check runs on every start and gates the whole
 * app. While a newer release is known, the page is hidden and whenUpdateAllows drops bridge
 * actions. The update is then downloaded, verified and handed to the system installer. Account
 * changes and license checks carry counters and account checks, so callbacks from an older account
 * or request are dropped.
 */
package com.evravex.mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most mutable state is read and written on the main thread. Bridge methods are called on a
 * WebView binder thread and mostly post work back through runOnUiThread.
 */
public final class MainActivity extends ComponentActivity {
  private WebView appView;
  private RobotSignIn signIn;
  private FirebaseAuth auth;
  private FirebaseDatabase database;
  private String accountUid;
  /**
   * Set by onPageFinished. Until then, scan results are parked in pendingScanType and
   * pendingScanValue instead of being evaluated.
   */
  private boolean appPageReady;
  private String pendingScanType;
  private String pendingScanValue;
  /**
   * Set when locatePhone has to ask for permission first, so the permission callback knows a
   * location read was requested.
   */
  private boolean locateAfterPermission;
  /**
   * Non-null while a location read is in flight. Callbacks compare against this exact object to
   * drop stale or cancelled results.
   */
  private CancellationSignal phoneLocationRequest;
  private long installedVersionCode;
  private String installedVersionName;
  /**
   * The newest known release, from the cache or the network. updateRequired compares its code with
   * installedVersionCode.
   */
  private RobotRelease release;
  private DatabaseReference robotReference;
  private ValueEventListener robotListener;
  private DatabaseReference licenseReference;
  private ValueEventListener licenseListener;
  private CropAssistant cropAssistant;
  /**
   * Spoken language held while the microphone permission dialog is open. An empty string still
   * means a listen was requested.
   */
  private String voiceAfterPermission;
  /**
   * Epoch milliseconds until which the watched robot's license is valid. Zero means no valid
   * license, and Long.MAX_VALUE means no expiry. It gates locatePhone, the crop bridge and the
   * permission follow-ups.
   */
  private long licenseValidUntil;
  /**
   * Generation counters. A callback captures the value when it starts and ignores its result if
   * the counter moved on meanwhile.
   */
  private int robotListRequest;
  private int licenseRequest;
  /**
   * True between onResume and onPause. launchReadyUpdate only starts system screens while the
   * activity is in front.
   */
  private boolean updateActivityResumed;
  private boolean appPageStarted;
  private boolean checkingUpdates;
  /**
   * Keeps the update gate covering the page until the first check after launch has finished, even
   * if no update is needed.
   */
  private boolean initialUpdateCheck = true;
  private boolean downloadingUpdate;
  private boolean waitingForInstaller;
  private boolean waitingForInstallSettings;
  private boolean preparingApk;
  private int updatePercent;
  /**
   * A downloaded and verified APK waiting to be installed, together with the release it belongs
   * to. Both are cleared before the installer is launched, so each file is offered only once.
   */
  private File readyUpdate;
  private RobotRelease readyRelease;
  /**
   * Volatile because PairingBridge.appUpdateStatus reads it on the bridge thread while the main
   * thread writes it.
   */
  private volatile String updateStatus = "Checking for updates…";
  private String updateMessage;
  private View updateGate;

  @Override
  protected void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    getWindow().setStatusBarColor(0xFF18523C);
    getWindow().setNavigationBarColor(0xFF18523C);
    try {
      PackageInfo packageInfo =
          getPackageManager().getPackageInfo(getPackageName(), 0);
      // getLongVersionCode combines the version code and its major part, so the comparison with
      // release.code works on every API level.
      installedVersionCode = PackageInfoCompat.getLongVersionCode(packageInfo);
      installedVersionName = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException exception) {
      throw new IllegalStateException(
          "Unable to read the installed app version", exception);
    }
    // Starts from the release cached by the last successful check, so a known required update
    // blocks the app before the network answers. If parsing throws, release stays null and nothing
    // is blocked until the check finishes.
    try {
      release = RobotRelease.parse(
          getPreferences(MODE_PRIVATE).getString(LAST_RELEASE, ""));
    } catch (JSONException ignored) {
    }
    // Notification channels exist only from API 26. The channel must exist before
    // notifyRobotPaired posts to it and before pairingNotificationsEnabled reads its importance.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel(PAIRING_CHANNEL, "Robot pairing",
              NotificationManager.IMPORTANCE_LOW));
    }
    // Live features need a default Firebase app configured with a database URL. Otherwise auth,
    // database and signIn stay null, and every bridge method that needs them returns early.
    if (!FirebaseApp.getApps(this).isEmpty()
        && FirebaseApp.getInstance().getOptions().getDatabaseUrl() != null) {
      auth = FirebaseAuth.getInstance();
      database = FirebaseDatabase.getInstance();
      signIn = new RobotSignIn(this, auth);
    }

    appView = new WebView(this);
    appView.setBackgroundColor(0xFF09261B);
    appView.getSettings().setJavaScriptEnabled(true);
    appView.getSettings().setDomStorageEnabled(true);
    // The page is loaded from a string and talks to native code only through the bridges. File and
    // content access are off, and network loads are blocked.
    appView.getSettings().setAllowFileAccess(false);
    appView.getSettings().setAllowContentAccess(false);
    appView.getSettings().setBlockNetworkLoads(true);
    appView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(
          WebView view, WebResourceRequest request) {
        // Only user-tapped phone and e-mail links leave the page; all other navigation is blocked.
        if (request.isForMainFrame() && request.hasGesture()) {
          Uri uri = request.getUrl();
          String scheme = uri.getScheme();
          if ("tel".equals(scheme) || "mailto".equals(scheme)) {
            String action = "tel".equals(scheme)
                ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO;
            whenUpdateAllows(() -> {
              try {
                startActivity(new Intent(action, uri));
              } catch (ActivityNotFoundException ignored) {
                Toast.makeText(MainActivity.this,
                    "No app is available for this contact.",
                    Toast.LENGTH_SHORT).show();
              }
            });
          }
        }
        // Returning true for every request stops the WebView from navigating itself, so the page
        // can never be replaced.
        return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        appPageReady = true;
        // A scan parked before the page loaded is delivered only if no update is required. It is
        // cleared either way, so it is never replayed on a later load.
        if (pendingScanType != null && !updateRequired()) {
          sendPairingEvent(pendingScanType, pendingScanValue);
        }
        pendingScanValue = null;
        pendingScanType = null;
      }
    });
    appView.addJavascriptInterface(new PairingBridge(), "RobotPairing");
    // The crop assistant reports through the same event channel, so its events reach the page as
    // window.robotPairingEvent calls too.
    cropAssistant = new CropAssistant(this, this::sendPairingEvent);
    appView.addJavascriptInterface(new CropBridge(), "RobotCrop");

    FrameLayout root = new FrameLayout(this);
    root.addView(appView,
        new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
    // The update gate sits above the WebView in the same FrameLayout. renderUpdateGate toggles the
    // visibility of each, so only one is shown at a time.
    updateGate = getLayoutInflater().inflate(
        R.layout.robot_x_update_gate, root, false);
    root.addView(updateGate);
    updateGate.findViewById(R.id.update_open_listing).setOnClickListener(
        view -> beginAppUpdate());
    updateGate.findViewById(R.id.update_retry).setOnClickListener(
        view -> checkForUpdate());
    setContentView(root);
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (auth != null) {
      // The listener is attached only while started, and onStop removes it. A sign-in change while
      // stopped is picked up when the listener is added again.
      auth.addAuthStateListener(accountListener);
    }
    // Checks on every start, not just on creation, so a release published while the app was in the
    // background still blocks it.
    checkForUpdate();
  }

  @Override
  protected void onResume() {
    super.onResume();
    updateActivityResumed = true;
    // Asks the page to refresh notification and permission state, which may have changed in system
    // settings while the app was away.
    sendPairingEvent("notifications-status", "");
    sendPairingEvent("phone-permissions-refresh", "");
    // Resumes a pending install, for example after returning from the unknown-sources settings
    // screen.
    launchReadyUpdate();
  }

  @Override
  protected void onPause() {
    updateActivityResumed = false;
    super.onPause();
  }

  @Override
  protected void onStop() {
    if (auth != null) {
      auth.removeAuthStateListener(accountListener);
    }
    cropAssistant.stopListening();
    // An in-flight location read is cancelled and an empty phone-location event is sent, so the
    // page is not left waiting for an answer.
    if (phoneLocationRequest != null) {
      cancelPhoneLocation();
      sendPairingEvent("phone-location", "");
    }
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    stopWatchingRobot();
    if (signIn != null) {
      signIn.close();
    }
    cropAssistant.close();
    super.onDestroy();
  }

  /**
   * Fires on every auth change but acts only when the user id really changes. It invalidates
   * pending robot-list requests, drops the watched robot and crop state, and then tells the page
   * the new session state.
   */
  private final FirebaseAuth.AuthStateListener accountListener = firebaseAuth -> {
    FirebaseUser currentUser = firebaseAuth.getCurrentUser();
    String uid = currentUser == null ? null : currentUser.getUid();
    if (Objects.equals(accountUid, uid)) {
      return;
    }
    accountUid = uid;
    robotListRequest++;
    stopWatchingRobot();
    cropAssistant.reset();
    sendPairingEvent("session", currentUser == null ? "signed-out" : "signed-in");
  };

  private final ActivityResultLauncher<ScanOptions> scanner =
      registerForActivityResult(
          new ScanContract(), result -> sendPairingEvent("scan", result.getContents()));
  private final ActivityResultLauncher<PickVisualMediaRequest> qrPhotoPicker =
      registerForActivityResult(
          new ActivityResultContracts.PickVisualMedia(), this::readQrPhoto);
  private final ActivityResultLauncher<String> notificationPermission =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        sendPairingEvent("notifications-result", "");
      });
  private final ActivityResultLauncher<String> microphonePermission =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        // Reads and clears the pending language first, so a second permission result cannot start
        // a second listen.
        String language = voiceAfterPermission;
        voiceAfterPermission = null;
        sendPairingEvent("phone-permissions", granted ? "" : "Microphone access is off.");
        // The license is checked again because it may have lapsed or been revoked while the dialog
        // was open.
        if (language != null && licenseValidUntil > System.currentTimeMillis()) {
          if (granted) {
            cropAssistant.listen(language);
          } else {
            sendPairingEvent("crop-feedback",
                "Allow the microphone in Android settings or type your question.");
          }
        }
      });
  private final ActivityResultLauncher<String> locationPermission =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        boolean shouldLocate = locateAfterPermission;
        locateAfterPermission = false;
        sendPairingEvent("phone-permissions", granted ? "" : "Phone location access is off.");
        if (shouldLocate && licenseValidUntil > System.currentTimeMillis()) {
          if (granted) {
            readPhoneLocation();
          } else {
            sendPairingEvent("phone-location",
                "Allow Location in Android settings to see your phone’s position.");
          }
        }
      });
  /**
   * Whatever the settings screen returns, finishInstallSettings checks the install permission
   * itself.
   */
  private final ActivityResultLauncher<Intent> installSourceSettings =
      registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          result -> finishInstallSettings());
  private final ActivityResultLauncher<Intent> updateInstaller =
      registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          result -> {
            waitingForInstaller = false;
            // Only RESULT_OK counts as installed. EXTRA_RETURN_RESULT on the install intent is
            // what makes the installer report a result at all.
            updateMessage = result.getResultCode() == RESULT_OK
                ? "Update installed. Reopen ROBOT X."
                : "Installation didn’t finish. Tap Update app to try again.";
            renderUpdateGate();
          });

  /**
   * Every native-to-page message goes through here. The type and value are JSON-quoted into a call
   * of window.robotPairingEvent. The optional-call syntax makes this a no-op if the page has not
   * defined the handler. Only scan and scan-error are held for later, and only the latest one is
   * kept.
   */
  private void sendPairingEvent(String type, String value) {
    if (isFinishing() || isDestroyed() || appView == null) {
      return;
    }
    // Scan results that arrive before the page has loaded are delivered in onPageFinished.
    if (type.equals("scan") || type.equals("scan-error")) {
      if (!appPageReady) {
        pendingScanType = type;
        pendingScanValue = value;
        return;
      }
    }
    // For example, type "scan" and value "RX-001" become
    // window.robotPairingEvent?.("scan","RX-001").
    String script = new StringBuilder()
        .append("window.robotPairingEvent?.(")
        .append(JSONObject.quote(type))
        .append(",")
        .append(JSONObject.quote(value == null ? "" : value))
        .append(")")
        .toString();
    appView.evaluateJavascript(script, null);
  }

  private boolean updateRequired() {
    // A missing release counts as up to date, so a failed first fetch with no cache never blocks
    // the app.
    return release != null && release.code > installedVersionCode;
  }

  private void checkForUpdate() {
    // The flag stops a second network check from starting while one is running, for example when
    // retry is tapped during a check.
    if (checkingUpdates || isFinishing() || isDestroyed()) {
      return;
    }
    checkingUpdates = true;
    updateStatus = "v" + installedVersionName + " · Checking…";
    renderUpdateGate();
    sendPairingEvent("update-status", updateStatus);
    // The fetch runs off the main thread. Any IO or parse failure becomes a null result, and the
    // UI thread handles that like any other result.
    new Thread(() -> {
      RobotRelease latest = null;
      try {
        latest = RobotRelease.fetch();
      } catch (IOException | JSONException ignored) {
      }
      RobotRelease result = latest;
      runOnUiThread(() -> finishUpdateCheck(result));
    }, "robot-x-release-check").start();
  }

  /**
   * Applies a check result. A failed fetch keeps the previous release, so a cached required update
   * still blocks. wasBlocked is read before release is replaced, which lets a newly unblocked app
   * tell the page with update-resumed.
   */
  private void finishUpdateCheck(RobotRelease latest) {
    if (isFinishing() || isDestroyed()) {
      return;
    }
    boolean wasBlocked = updateRequired();
    initialUpdateCheck = false;
    checkingUpdates = false;
    if (latest != null) {
      release = latest;
      getPreferences(MODE_PRIVATE).edit()
          .putString(LAST_RELEASE, release.json).apply();
    }
    // Exactly one branch runs. When blocked, live robot data is stopped. When not blocked, the
    // page loads only on the first unblocked result. A page already loaded is told when a block
    // lifts.
    if (updateRequired()) {
      stopWatchingRobot();
    } else if (!appPageStarted) {
      appPageStarted = true;
      // The bundled page is loaded as a string with a fixed https base URL, and only once per
      // activity, guarded by appPageStarted.
      appView.loadDataWithBaseURL(
          "https://robot-x-demo.invalid/", readAppPage(),
          "text/html", "UTF-8", null);
    } else if (wasBlocked) {
      sendPairingEvent("update-resumed", "");
    }
    updateStatus = "v" + installedVersionName
        + (updateRequired() ? " · Update required"
            : latest == null ? " · Couldn’t check for updates" : " · Up to date");
    renderUpdateGate();
    sendPairingEvent("update-status", updateStatus);
  }

  /**
   * Redraws the gate from the current flags. With initialUpdateCheck true and no block, it shows a
   * checking state. When blocked, it shows the download percent, the verification state,
   * updateMessage or a default version prompt. Both buttons are disabled while a check, download,
   * settings visit or installer is in progress.
   */
  private void renderUpdateGate() {
    boolean blocked = updateRequired();
    boolean showGate = initialUpdateCheck || blocked;
    appView.setVisibility(showGate ? View.GONE : View.VISIBLE);
    updateGate.setVisibility(showGate ? View.VISIBLE : View.GONE);
    if (!showGate) {
      return;
    }
    TextView heading = updateGate.findViewById(R.id.update_heading);
    TextView description = updateGate.findViewById(R.id.update_description);
    boolean installing = downloadingUpdate || waitingForInstallSettings
        || waitingForInstaller;
    ProgressBar downloadProgress =
        updateGate.findViewById(R.id.update_download_progress);
    heading.setText(!blocked ? "Checking for updates…"
        : downloadingUpdate ? "Downloading update"
        : "Update required");
    if (!blocked) {
      description.setText("Looking for the latest ROBOT X release.");
    } else if (downloadingUpdate) {
      // For example, 42 shows "42% downloaded". Reaching 100 while still downloading means the
      // file is complete and being verified.
      description.setText(updatePercent < 100
          ? updatePercent + "% downloaded"
          : "Verifying the downloaded update…");
    } else {
      description.setText(updateMessage != null ? updateMessage
          : "Update ROBOT X from v" + installedVersionName
              + " to v" + release.name + " to continue.");
    }
    downloadProgress.setVisibility(blocked && downloadingUpdate
        ? View.VISIBLE : View.GONE);
    downloadProgress.setProgress(updatePercent);
    updateGate.findViewById(R.id.update_progress).setVisibility(
        checkingUpdates && !installing ? View.VISIBLE : View.GONE);
    Button update = updateGate.findViewById(R.id.update_open_listing);
    update.setVisibility(blocked ? View.VISIBLE : View.GONE);
    update.setEnabled(!installing && !checkingUpdates);
    // The !blocked test comes first, so release is only dereferenced when blocked, which implies
    // it is non-null.
    update.setText(!blocked || release.hasUpdatePackage()
        ? "Update app" : "Open download page");
    View retry = updateGate.findViewById(R.id.update_retry);
    retry.setVisibility(blocked ? View.VISIBLE : View.GONE);
    retry.setEnabled(!installing && !checkingUpdates);
  }

  /**
   * Starts an in-app update only when one is required and nothing else is in progress. A release
   * without an update package opens the download page instead.
   */
  private void beginAppUpdate() {
    if (!updateRequired() || checkingUpdates || downloadingUpdate
        || waitingForInstallSettings || waitingForInstaller) {
      return;
    }
    // Captures the release, so a check finishing during the download cannot change which package
    // is downloaded.
    RobotRelease target = release;
    if (!target.hasUpdatePackage()) {
      openUpdateListing();
      return;
    }
    downloadingUpdate = true;
    updatePercent = 0;
    updateMessage = null;
    renderUpdateGate();
    new Thread(() -> {
      File apk = null;
      try {
        apk = RobotUpdateDownload.prepare(
            this, target, percent -> runOnUiThread(() -> {
              if (!isFinishing() && !isDestroyed()) {
                updatePercent = percent;
                renderUpdateGate();
              }
            }));
      } catch (IOException | SecurityException ignored) {
      }
      File result = apk;
      runOnUiThread(() -> finishUpdateDownload(target, result));
    }, "robot-x-update-download").start();
  }

  /**
   * A null file means the download or verification failed. A file is kept only if it still matches
   * the current release and an update is still required. Otherwise the message is left unchanged
   * and no install is started.
   */
  private void finishUpdateDownload(RobotRelease target, File apk) {
    if (isFinishing() || isDestroyed()) {
      return;
    }
    downloadingUpdate = false;
    if (apk == null) {
      updateMessage =
          "Couldn’t download or verify the update. Tap Update app to retry.";
    } else if (target.samePackage(release) && updateRequired()) {
      readyRelease = target;
      readyUpdate = apk;
      updateMessage = "Download verified. Ready to install.";
    }
    renderUpdateGate();
    launchReadyUpdate();
  }

  private void finishInstallSettings() {
    waitingForInstallSettings = false;
    // On API 26 and above, installing needs the per-app unknown-sources permission. Without it,
    // the verified file is discarded, so the next attempt downloads again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !getPackageManager().canRequestPackageInstalls()) {
      readyRelease = null;
      readyUpdate = null;
      updateMessage =
          "Allow ROBOT X to install its updates, then try again.";
      renderUpdateGate();
      return;
    }
    launchReadyUpdate();
  }

  /**
   * Runs the install in two steps. It opens the unknown-sources settings if needed, and otherwise
   * opens the system installer. Called from finishUpdateDownload, onResume and
   * finishInstallSettings, it does nothing unless resumed, idle and holding a file.
   */
  private void launchReadyUpdate() {
    if (!updateActivityResumed || waitingForInstallSettings
        || waitingForInstaller || readyUpdate == null) {
      return;
    }
    // A newer release may have arrived after the download finished. The stale file is then dropped
    // instead of installed.
    if (!updateRequired() || !readyRelease.samePackage(release)) {
      readyUpdate = null;
      readyRelease = null;
      updateMessage = null;
      renderUpdateGate();
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !getPackageManager().canRequestPackageInstalls()) {
      Intent settings = new Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.fromParts("package", getPackageName(), null));
      try {
        // The flag is set before launch, so onResume cannot start a second launch while the
        // settings screen is opening.
        waitingForInstallSettings = true;
        updateMessage = "In Android settings, allow ROBOT X to install the update.";
        renderUpdateGate();
        installSourceSettings.launch(settings);
      } catch (ActivityNotFoundException ignored) {
        // If the settings screen cannot be opened, the permission check runs at once and shows the
        // matching message.
        finishInstallSettings();
      }
      return;
    }

    // The APK is exposed through a content URI under this package's provider authority, with read
    // access granted through both the flag and the ClipData.
    Uri apkUri = AppApkProvider.getUriForFile(
        this, getPackageName() + ".sharedapp", readyUpdate);
    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
        .setDataAndType(apkUri, "application/vnd.android.package-archive");
    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    install.setClipData(ClipData.newRawUri("ROBOT X update", apkUri));
    install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
    // Clearing the ready file before launching means a failed or cancelled install needs a fresh
    // download.
    readyUpdate = null;
    readyRelease = null;
    try {
      waitingForInstaller = true;
      updateMessage = "Confirm installation in Android.";
      renderUpdateGate();
      updateInstaller.launch(install);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      waitingForInstaller = false;
      updateMessage =
          "Android couldn’t open the installer. Tap Update app to retry.";
      renderUpdateGate();
    }
  }

  private void openUpdateListing() {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://app-downloads.example/#download")));
    } catch (ActivityNotFoundException ignored) {
      Toast.makeText(this, "Open the ROBOT X download page in your browser.",
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Posts the action to the main thread, because bridge calls arrive on a WebView thread. While an
   * update is required the action is dropped without any feedback.
   */
  private void whenUpdateAllows(Runnable action) {
    runOnUiThread(() -> {
      if (!updateRequired()) {
        action.run();
      }
    });
  }

  /**
   * Methods that only return a value run directly on the bridge thread. Methods that act post
   * their work through whenUpdateAllows or runOnUiThread.
   */
  public final class PairingBridge {
    @JavascriptInterface
    public String appVersion() {
      return installedVersionName;
    }

    @JavascriptInterface
    public boolean isLiveConfigured() {
      return auth != null;
    }

    @JavascriptInterface
    public boolean hasAccount() {
      return auth != null && auth.getCurrentUser() != null;
    }

    @JavascriptInterface
    public String accountEmail() {
      FirebaseUser user = auth == null ? null : auth.getCurrentUser();
      return user == null ? null : user.getEmail();
    }

    @JavascriptInterface
    public String accountId() {
      FirebaseUser user = auth == null ? null : auth.getCurrentUser();
      return user == null ? null : user.getUid();
    }

    @JavascriptInterface
    public void shareApp() {
      whenUpdateAllows(() -> shareInstalledApk());
    }

    @JavascriptInterface
    public String appUpdateStatus() {
      return updateStatus;
    }

    @JavascriptInterface
    public void checkAppUpdate() {
      // The update check is allowed even while blocked, because it is how the block can be lifted.
      runOnUiThread(() -> checkForUpdate());
    }

    @JavascriptInterface
    public void appInfo() {
      runOnUiThread(() -> ManageAppActivity.openAppInfo(MainActivity.this));
    }

    @JavascriptInterface
    public boolean notificationsEnabled() {
      return pairingNotificationsEnabled();
    }

    @JavascriptInterface
    public void requestNotifications() {
      whenUpdateAllows(() -> requestPairingNotifications());
    }

    @JavascriptInterface
    public boolean microphoneEnabled() {
      return permissionGranted(Manifest.permission.RECORD_AUDIO);
    }

    @JavascriptInterface
    public void requestMicrophone() {
      whenUpdateAllows(() -> microphonePermission.launch(Manifest.permission.RECORD_AUDIO));
    }

    @JavascriptInterface
    public boolean locationEnabled() {
      return permissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @JavascriptInterface
    public void requestLocation() {
      whenUpdateAllows(() -> locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    @JavascriptInterface
    public void locatePhone() {
      // Needs a valid robot license. If the permission is missing, it requests it and lets the
      // permission callback continue the read.
      whenUpdateAllows(() -> {
        if (licenseValidUntil <= System.currentTimeMillis()) {
          sendPairingEvent("phone-location", "Verify your robot access first.");
        } else if (locationEnabled()) {
          readPhoneLocation();
        } else {
          locateAfterPermission = true;
          locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
      });
    }

    @JavascriptInterface
    public void getEmailSharing() {
      if (auth == null) {
        return;
      }
      whenUpdateAllows(() -> {
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
          readEmailSharing(user);
        }
      });
    }

    @JavascriptInterface
    public void setEmailSharing(boolean enabled) {
      if (auth == null) {
        return;
      }
      whenUpdateAllows(() -> {
        FirebaseUser user = auth.getCurrentUser();
        if (user != null) {
          updateEmailSharing(user, enabled);
        }
      });
    }

    @JavascriptInterface
    public void verifySharingEmail() {
      if (auth == null) {
        return;
      }
      whenUpdateAllows(() -> {
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
          return;
        }
        // The result is reported under the email-sharing-error type even on success, carrying the
        // message that tells the user what to do next.
        user.sendEmailVerification().addOnCompleteListener(MainActivity.this, completed -> {
          if (!sameAccount(user)) {
            return;
          }
          sendPairingEvent("email-sharing-error", completed.isSuccessful()
              ? "Verification email sent. Open the link, then tap Allow."
              : "Couldn’t send the verification message. Try again."
          );
        });
      });
    }

    @JavascriptInterface
    public void scan() {
      whenUpdateAllows(() -> {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.QR_CODE);
        options.setPrompt("Scan the QR code on the robot");
        options.setBeepEnabled(false);
        scanner.launch(options);
      });
    }

    @JavascriptInterface
    public void scanPhoto() {
      whenUpdateAllows(() -> {
        try {
          qrPhotoPicker.launch(new PickVisualMediaRequest.Builder()
              .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
              .build());
        } catch (ActivityNotFoundException ignored) {
          sendPairingEvent("scan-error",
              "The photo picker is unavailable. You can enter the pairing code instead.");
        }
      });
    }

    @JavascriptInterface
    public void signIn() {
      if (signIn != null) {
        whenUpdateAllows(signIn::show);
      }
    }

    @JavascriptInterface
    public void signOut() {
      if (signIn != null) {
        whenUpdateAllows(signIn::signOut);
      }
    }

    @JavascriptInterface
    public void listRobots() {
      if (auth == null) {
        return;
      }
      whenUpdateAllows(() -> {
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
          return;
        }
        int requestId = ++robotListRequest;
        database.getReference("ownerRobots")
            .child(user.getUid()).get()
            .addOnCompleteListener(MainActivity.this, completed -> {
              // Drops the result if a newer list request was made or the account changed
              // meanwhile. The page gets a JSON array of the robot ids under ownerRobots for this
              // user.
              if (requestId != robotListRequest || !sameAccount(user)) {
                return;
              }
              if (!completed.isSuccessful()) {
                sendPairingEvent("list-error",
                    "Couldn’t load your robots. Tap Refresh to retry.");
                return;
              }
              JSONArray ids = new JSONArray();
              for (DataSnapshot child : completed.getResult().getChildren()) {
                ids.put(child.getKey());
              }
              sendPairingEvent("robot-list", ids.toString());
            });
      });
    }

    @JavascriptInterface
    public void watchRobot(String id) {
      // Accepts either a valid robot id or an empty string, which stops watching. For example,
      // "RX-042" passes, while "RX-000" and "rx-042" are ignored.
      if (auth == null || id == null
          || !(id.isEmpty() || ROBOT_ID.matcher(id).matches())) {
        return;
      }
      whenUpdateAllows(() -> MainActivity.this.watchRobot(id));
    }

    @JavascriptInterface
    public void claim(String rawCode) {
      // Codes longer than 64 characters are ignored before any parsing.
      if (auth == null || rawCode == null || rawCode.length() > 64) {
        return;
      }
      // Normalizes before matching. For example, " robotx:rx-001-abcd-efgh-jkmn-pqrs " becomes
      // RX-001-ABCD-EFGH-JKMN-PQRS, and group 1 gives the id RX-001.
      String code = rawCode.trim().toUpperCase(Locale.ROOT);
      if (code.startsWith("ROBOTX:")) {
        code = code.substring("ROBOTX:".length());
      }
      Matcher codeMatcher = PAIRING_CODE.matcher(code);
      if (!codeMatcher.matches()) {
        runOnUiThread(() -> sendPairingEvent("error", "Enter the code printed with the robot QR."));
        return;
      }
      String id = codeMatcher.group(1);
      // Only the SHA-256 hex of the normalized code is written, never the code itself.
      String hash = pairingHash(code);
      whenUpdateAllows(() -> {
        FirebaseUser user = auth.getCurrentUser();
        if (user == null) {
          sendPairingEvent("error", "Sign in to add a robot.");
          return;
        }
        String uid = user.getUid();
        Map<String, Object> updates = new HashMap<>();
        updates.put("robotAccess/" + id + "/ownerUid", uid);
        updates.put("ownerRobots/" + uid + "/" + id, hash);
        // One updateChildren call writes both the owner entry on the robot and the robot entry
        // under the owner, so both change together or not at all.
        database.getReference().updateChildren(updates)
            .addOnCompleteListener(MainActivity.this, task -> {
              if (!sameAccount(user)) {
                return;
              }
              if (task.isSuccessful()) {
                sendPairingEvent("claimed", id);
                listRobots();
                notifyRobotPaired(id);
              } else {
                sendPairingEvent("error", "Couldn’t add the robot. Check the pairing code "
                    + "or tap Refresh to check your robot list.");
              }
            });
      });
    }
  }

  /**
   * Every crop action except stopListening requires an active license, on top of the update gate.
   */
  private final class CropBridge {
    // Runs the action only while the watched robot has a valid license.
    private void use(Runnable action) {
      whenUpdateAllows(() -> {
        if (licenseValidUntil <= System.currentTimeMillis()) {
          sendPairingEvent("crop-error", "Verify your robot access before opening Vaga AI.");
        } else {
          action.run();
        }
      });
    }

    @JavascriptInterface
    public void send(String rawQuestion, String historyJson) {
      use(() -> cropAssistant.send(rawQuestion, historyJson));
    }

    @JavascriptInterface
    public void photo(boolean camera) {
      use(() -> cropAssistant.pickPhoto(camera));
    }

    @JavascriptInterface
    public void removePhoto() {
      use(cropAssistant::removePhoto);
    }

    @JavascriptInterface
    public void listen(String spokenLanguage) {
      use(() -> {
        if (permissionGranted(Manifest.permission.RECORD_AUDIO)) {
          cropAssistant.listen(spokenLanguage);
        } else {
          // Null is stored as an empty string, because the permission callback treats only a null
          // field as no pending listen.
          voiceAfterPermission = spokenLanguage == null ? "" : spokenLanguage;
          microphonePermission.launch(Manifest.permission.RECORD_AUDIO);
        }
      });
    }

    @JavascriptInterface
    public void stopListening() {
      runOnUiThread(cropAssistant::stopListening);
    }

    @JavascriptInterface
    public void speak(String answer, String language) {
      use(() -> cropAssistant.speak(answer, language));
    }
  }

  /**
   * Callbacks use this to drop results that arrive after sign-out or an account switch. It
   * compares uids, not user objects.
   */
  private boolean sameAccount(FirebaseUser user) {
    FirebaseUser active = auth.getCurrentUser();
    return active != null && user.getUid().equals(active.getUid());
  }

  private DatabaseReference emailShare(FirebaseUser user) {
    return database.getReference("ownerEmailShares").child(user.getUid());
  }

  /**
   * Maps the presence of the ownerEmailShares entry to "shared" or "private", and a failed read to
   * "unavailable".
   */
  private void readEmailSharing(FirebaseUser user) {
    emailShare(user).get().addOnCompleteListener(this, completed -> {
      if (!sameAccount(user)) {
        return;
      }
      if (!completed.isSuccessful()) {
        sendPairingEvent("email-sharing", "unavailable");
        return;
      }
      sendPairingEvent("email-sharing",
          completed.getResult().exists() ? "shared" : "private");
    });
  }

  /**
   * Turning sharing off just deletes the entry. Turning it on requires a verified email address
   * and writes the address with a server timestamp and a format version.
   */
  private void updateEmailSharing(FirebaseUser user, boolean enabled) {
    if (!enabled) {
      emailShare(user).removeValue().addOnCompleteListener(this, completed -> {
        if (!sameAccount(user)) {
          return;
        }
        if (completed.isSuccessful()) {
          sendPairingEvent("email-sharing", "private");
        } else {
          sendPairingEvent("email-sharing-error",
              "Couldn’t update address access. Try again when connected.");
        }
      });
      return;
    }

    // Reload first so the verified flag and address are current before sharing them.
    user.reload().addOnCompleteListener(this, reloaded -> {
      if (!sameAccount(user)) {
        return;
      }
      if (!reloaded.isSuccessful()) {
        sendPairingEvent("email-sharing-error",
            "Couldn’t verify account details. Try again.");
        return;
      }
      FirebaseUser current = auth.getCurrentUser();
      if (!current.isEmailVerified() || current.getEmail() == null) {
        sendPairingEvent("email-sharing", "verify");
        return;
      }
      // Forces a new ID token, so the database write is made with a token issued after the reload.
      current.getIdToken(true).addOnCompleteListener(this, refreshed -> {
        if (!sameAccount(user)) {
          return;
        }
        if (!refreshed.isSuccessful()) {
          sendPairingEvent("email-sharing-error",
              "Couldn’t verify your session. Try again.");
          return;
        }
        Map<String, Object> value = new HashMap<>();
        value.put("email", current.getEmail());
        value.put("consentedAt", ServerValue.TIMESTAMP);
        value.put("version", 1);
        emailShare(user).setValue(value).addOnCompleteListener(this, saved -> {
          if (!sameAccount(user)) {
            return;
          }
          if (saved.isSuccessful()) {
            sendPairingEvent("email-sharing", "shared");
          } else {
            sendPairingEvent("email-sharing-error",
                "Couldn’t save permission. Try again when connected.");
          }
        });
      });
    });
  }

  /**
   * Copies the installed base APK into the cache and offers it through a share chooser. Apps
   * installed as split APKs are refused, because the base file alone is not a complete app.
   */
  private void shareInstalledApk() {
    if (preparingApk || isFinishing() || isDestroyed()) {
      return;
    }
    if (getApplicationInfo().splitSourceDirs != null
        && getApplicationInfo().splitSourceDirs.length > 0) {
      sendPairingEvent("share-result",
          "Install the standalone ROBOT X APK to share this app.");
      return;
    }
    // Set on the main thread and cleared on the main thread by showApkShareChooser or the failure
    // path, so only one copy runs at a time.
    preparingApk = true;
    new Thread(() -> {
      File directory = new File(getCacheDir(), "shared-app");
      File destination = new File(directory, "ROBOT-X.apk");
      File pending = null;
      try {
        if (!directory.isDirectory() && !directory.mkdirs()) {
          throw new IOException("Cannot create APK share directory");
        }
        // Copies into a temporary file and then renames it, so the shared file name never points
        // at a half-written copy.
        pending = File.createTempFile("robot-x-", ".tmp", directory);
        try (FileInputStream input = new FileInputStream(
                 getApplicationInfo().sourceDir);
             FileOutputStream output = new FileOutputStream(pending)) {
          byte[] buffer = new byte[32 * 1024];
          int read;
          while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
          }
        }
        if (!pending.renameTo(destination)) {
          throw new IOException("Cannot prepare APK");
        }
        runOnUiThread(() -> showApkShareChooser(destination));
      } catch (IOException ignored) {
        runOnUiThread(() -> {
          preparingApk = false;
          sendPairingEvent("share-result", "Couldn’t prepare the APK. Try again.");
        });
      } finally {
        // After a successful rename the temporary path no longer exists, so this delete only
        // removes leftovers from a failed copy.
        if (pending != null) {
          pending.delete();
        }
      }
    }, "robot-x-apk-share").start();
  }

  private void showApkShareChooser(File destination) {
    preparingApk = false;
    if (isFinishing() || isDestroyed()) {
      return;
    }
    Uri apkUri = AppApkProvider.getUriForFile(
        this, getPackageName() + ".sharedapp", destination);
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("application/vnd.android.package-archive");
    send.putExtra(Intent.EXTRA_STREAM, apkUri);
    send.setClipData(ClipData.newRawUri("ROBOT X APK", apkUri));
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      startActivity(Intent.createChooser(send, "Share ROBOT X"));
      sendPairingEvent("share-result", "");
    } catch (ActivityNotFoundException ignored) {
      sendPairingEvent("share-result", "No sharing app is available.");
    }
  }

  private static final String LAST_RELEASE = "last-release";

  /**
   * Resets everything tied to the watched robot. Incrementing licenseRequest invalidates in-flight
   * license checks, and the license is zeroed. Pending voice and location follow-ups are cleared,
   * the location read is cancelled, and both database listeners are removed.
   */
  private void stopWatchingRobot() {
    licenseRequest++;
    licenseValidUntil = 0;
    voiceAfterPermission = null;
    locateAfterPermission = false;
    cancelPhoneLocation();
    if (licenseReference != null) {
      licenseReference.removeEventListener(licenseListener);
    }
    licenseReference = null;
    licenseListener = null;
    stopRobotTelemetry();
  }

  private boolean permissionGranted(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  private void cancelPhoneLocation() {
    // Clears the field before cancelling, so callbacks that compare against it treat the request
    // as finished.
    CancellationSignal request = phoneLocationRequest;
    phoneLocationRequest = null;
    if (request != null) {
      request.cancel();
    }
  }

  /**
   * Prefers the network provider and falls back to the fused provider on API 31 and above. One
   * read at a time is allowed, and the result or an error message is sent as a phone-location
   * event.
   */
  private void readPhoneLocation() {
    if (!permissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
        || phoneLocationRequest != null) {
      return;
    }
    LocationManager locations = getSystemService(LocationManager.class);
    String provider = locations != null
        && locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ? LocationManager.NETWORK_PROVIDER
        : null;
    if (provider == null && locations != null
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && locations.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
      provider = LocationManager.FUSED_PROVIDER;
    }
    if (provider == null) {
      sendPairingEvent("phone-location",
          "Turn on Location and Wi-Fi in Android, then try again.");
      return;
    }

    CancellationSignal request = new CancellationSignal();
    phoneLocationRequest = request;
    // Gives up if no fix arrives within 12 seconds.
    appView.postDelayed(() -> {
      if (phoneLocationRequest != request) {
        return;
      }
      cancelPhoneLocation();
      sendPairingEvent("phone-location", "No phone location yet. Try again when connected.");
    }, 12_000);
    try {
      // The executor runs callbacks on the main thread. A fix formats to three decimals with the
      // ROOT locale, so 12.34567 and -1.23449 become "12.346°, -1.234° (approximate)".
      LocationManagerCompat.getCurrentLocation(locations, provider, request,
          task -> runOnUiThread(task), location -> {
            if (phoneLocationRequest != request) {
              return;
            }
            phoneLocationRequest = null;
            sendPairingEvent("phone-location", location == null
                ? "Phone location is unavailable. Try again."
                : String.format(Locale.ROOT, "%.3f°, %.3f° (approximate)",
                    location.getLatitude(), location.getLongitude()));
          });
    } catch (IllegalArgumentException | SecurityException ignored) {
      cancelPhoneLocation();
      sendPairingEvent("phone-location", "Phone location is unavailable. Check Android settings.");
    }
  }

  private void stopRobotTelemetry() {
    if (robotReference != null) {
      robotReference.removeEventListener(robotListener);
    }
    robotReference = null;
    robotListener = null;
  }

  /**
   * Starting a watch always tears down the previous one first. The license is read once with an ID
   * token over REST, and a live listener is attached only if that read shows a valid license. An
   * empty id only stops watching.
   */
  private void watchRobot(String id) {
    stopWatchingRobot();
    cropAssistant.reset();
    FirebaseUser user = auth.getCurrentUser();
    if (id.isEmpty() || user == null || isFinishing() || isDestroyed()) {
      return;
    }
    int requestId = licenseRequest;
    user.getIdToken(false).addOnCompleteListener(this, completed -> {
      if (requestId != licenseRequest || !sameAccount(user)) {
        return;
      }
      String token = completed.isSuccessful() ? completed.getResult().getToken() : null;
      if (token == null) {
        reportLicenseError(id, false);
        return;
      }

      new Thread(() -> {
        Map<String, Object> license = fetchServerLicense(id, token);
        runOnUiThread(() -> {
          if (requestId != licenseRequest || !sameAccount(user)) {
            return;
          }
          if (applyLicense(id, user, license)) {
            listenToRobotLicense(id, user);
          }
        });
      }, "robot-license-check").start();
    });
  }

  // Reads the license once over the database REST API before a live listener is attached.
  private Map<String, Object> fetchServerLicense(String id, String token) {
    HttpsURLConnection connection = null;
    try {
      String baseUrl = FirebaseApp.getInstance().getOptions().getDatabaseUrl();
      if (!baseUrl.endsWith("/")) {
        baseUrl += "/";
      }
      connection = (HttpsURLConnection) new URL(
          baseUrl + "robotAccess/" + id + "/license.json?auth="
              + Uri.encode(token)).openConnection();
      // Redirects are not followed, and both timeouts are 3.5 seconds. Only the first line of the
      // response body is parsed.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(3_500);
      connection.setReadTimeout(3_500);
      connection.setUseCaches(false);
      int status = connection.getResponseCode();
      if (status == HttpsURLConnection.HTTP_UNAUTHORIZED
          || status == HttpsURLConnection.HTTP_FORBIDDEN) {
        return Collections.singletonMap("denied", true);
      }
      if (status != HttpsURLConnection.HTTP_OK) {
        return Collections.singletonMap("unavailable", true);
      }
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(
               connection.getInputStream(), StandardCharsets.UTF_8))) {
        String value = reader.readLine();
        if (value == null) {
          return Collections.singletonMap("unavailable", true);
        }
        if ("null".equals(value.trim())) {
          return Collections.emptyMap();
        }
        JSONObject json = new JSONObject(value);
        Map<String, Object> result = new HashMap<>();
        result.put("enabled", Boolean.TRUE.equals(json.opt("enabled")));
        result.put("plan", json.optString("plan"));
        result.put("validUntil", json.optLong("validUntil"));
        return result;
      }
    } catch (IOException | JSONException | RuntimeException ignored) {
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return Collections.singletonMap("unavailable", true);
  }

  /**
   * Derives licenseValidUntil and always forwards the license with the robot id to the page. A
   * future expiry starts telemetry and returns true. Anything else, including the denied and
   * unavailable maps, tears the watch down. For example, enabled with plan "payment" and
   * validUntil one hour ahead is valid, while a paid plan with enabled false is not.
   */
  private boolean applyLicense(
      String id, FirebaseUser user, Map<String, Object> license) {
    boolean enabled = Boolean.TRUE.equals(license.get("enabled"));
    Object plan = license.get("plan");
    Object validUntil = license.get("validUntil");
    licenseValidUntil = 0;
    // A missing license record or an enabled lifetime plan never expires.
    if (license.isEmpty() || (enabled && "lifetime".equals(plan))) {
      licenseValidUntil = Long.MAX_VALUE;
    } else if (enabled && "payment".equals(plan) && validUntil instanceof Long) {
      licenseValidUntil = (Long) validUntil;
    }

    Map<String, Object> licenseState = new HashMap<>(license);
    licenseState.put("id", id);
    sendPairingEvent("robot-license", new JSONObject(licenseState).toString());
    if (licenseValidUntil > System.currentTimeMillis()) {
      listenToRobotTelemetry(id, user);
      return true;
    }

    stopWatchingRobot();
    cropAssistant.reset();
    return false;
  }

  private void reportLicenseError(String id, boolean denied) {
    stopWatchingRobot();
    cropAssistant.reset();
    Map<String, Object> error = new HashMap<>();
    error.put("id", id);
    error.put(denied ? "denied" : "unavailable", true);
    sendPairingEvent("robot-license", new JSONObject(error).toString());
  }

  /**
   * Re-applies the license on every change. This can revoke access during a session, and a
   * revocation calls stopWatchingRobot, which removes this same listener.
   */
  private void listenToRobotLicense(String id, FirebaseUser user) {
    licenseReference = database.getReference("robotAccess").child(id).child("license");
    licenseListener = new ValueEventListener() {
      @Override
      public void onDataChange(@NonNull DataSnapshot snapshot) {
        // The identity check drops events from a listener that has already been replaced or
        // removed.
        if (this != licenseListener || !sameAccount(user)) {
          return;
        }
        String plan = snapshot.child("plan").getValue(String.class);
        Long validUntil = snapshot.child("validUntil").getValue(Long.class);
        boolean enabled = Boolean.TRUE.equals(
            snapshot.child("enabled").getValue(Boolean.class));

        Map<String, Object> license = new HashMap<>();
        if (snapshot.exists()) {
          license.put("plan", plan);
          license.put("enabled", enabled);
          license.put("validUntil", validUntil);
        }
        applyLicense(id, user, license);
      }

      @Override
      public void onCancelled(@NonNull DatabaseError error) {
        if (this == licenseListener && sameAccount(user)) {
          reportLicenseError(id, error.getCode() == DatabaseError.PERMISSION_DENIED);
        }
      }
    };
    licenseReference.addValueEventListener(licenseListener);
  }

  /**
   * Attached once per watch and skipped if already running, because applyLicense calls this again
   * on each license change.
   */
  private void listenToRobotTelemetry(String id, FirebaseUser user) {
    if (robotReference != null) {
      return;
    }
    robotReference = database.getReference("robots").child(id);
    robotListener = new ValueEventListener() {
      @Override
      public void onDataChange(@NonNull DataSnapshot snapshot) {
        if (this != robotListener || !sameAccount(user)) {
          return;
        }
        Map<String, Object> state = new HashMap<>();
        state.put("id", id);
        // Only listed fields with number, string or boolean values are forwarded. Missing, null or
        // nested values are left out of the JSON.
        for (String name : TELEMETRY_FIELDS) {
          Object value = snapshot.child(name).getValue();
          if (value instanceof Number || value instanceof String || value instanceof Boolean) {
            state.put(name, value);
          }
        }
        sendPairingEvent("robot-telemetry", new JSONObject(state).toString());
      }

      @Override
      public void onCancelled(@NonNull DatabaseError error) {
        if (this == robotListener && sameAccount(user)) {
          stopRobotTelemetry();
          sendPairingEvent("robot-read-error", id);
        }
      }
    };
    robotReference.addValueEventListener(robotListener);
  }

  private static final int MAX_QR_IMAGE_SIDE = 2_400;

  /**
   * Decodes on a worker thread and applies the same normalization and pattern as claim. A valid
   * code is sent as a scan event. Unreadable images, QRs with no readable code and QRs with a
   * non-pairing code each get their own scan-error message.
   */
  private void readQrPhoto(Uri uri) {
    if (uri == null) {
      return;
    }
    sendPairingEvent("scan-progress", "Reading the selected image…");
    new Thread(() -> {
      try {
        String code = decodeQrPhoto(uri).trim().toUpperCase(Locale.ROOT);
        if (code.startsWith("ROBOTX:")) {
          code = code.substring("ROBOTX:".length());
        }
        if (PAIRING_CODE.matcher(code).matches()) {
          String result = code;
          runOnUiThread(() -> sendPairingEvent("scan", result));
        } else {
          reportQrPhotoError(
              "This QR is not a ROBOT X pairing code. Choose the QR supplied with your robot.");
        }
      } catch (ReaderException ignored) {
        reportQrPhotoError(
            "No readable QR found. Choose a clear photo or screenshot with the whole QR visible.");
      } catch (IOException | SecurityException ignored) {
        reportQrPhotoError("Couldn’t open that image. Choose another photo or screenshot.");
      }
    }, "robot-x-qr-photo").start();
  }

  private void reportQrPhotoError(String message) {
    runOnUiThread(() -> sendPairingEvent("scan-error", message));
  }

  /**
   * Reads the image twice: first for its size only, then decoded with a sample size that limits
   * memory use. The pixels are copied out and the bitmap recycled before the QR decode.
   */
  private String decodeQrPhoto(Uri uri) throws IOException, ReaderException {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    try (InputStream input = getContentResolver().openInputStream(uri)) {
      BitmapFactory.decodeStream(input, null, options);
    }
    if (options.outWidth <= 0 || options.outHeight <= 0) {
      throw new IOException("Invalid image");
    }

    // Downsample large images by powers of two before decoding the QR.
    int largestSide = Math.max(options.outWidth, options.outHeight);
    options.inJustDecodeBounds = false;
    options.inSampleSize = 1;
    while (largestSide / options.inSampleSize > MAX_QR_IMAGE_SIDE) {
      options.inSampleSize *= 2;
    }

    Bitmap bitmap;
    try (InputStream input = getContentResolver().openInputStream(uri)) {
      bitmap = BitmapFactory.decodeStream(input, null, options);
    }
    if (bitmap == null) {
      throw new IOException("Invalid image");
    }
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    try {
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    } finally {
      bitmap.recycle();
    }
    RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
        Collections.singletonMap(DecodeHintType.TRY_HARDER, true)).getText();
  }

  /**
   * From API 33, the runtime permission is requested directly. When it is already granted or
   * cannot be asked again, notification settings open instead. Below 33, the user's opt-in is
   * recorded and settings open only if notifications are still off.
   */
  private void requestPairingNotifications() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Ask at most once unless Android still allows a rationale; otherwise fall through to settings.
      if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED
          && (!preferences.getBoolean(NOTIFICATIONS_REQUESTED, false)
              || shouldShowRequestPermissionRationale(
                  Manifest.permission.POST_NOTIFICATIONS))) {
        preferences.edit().putBoolean(NOTIFICATIONS_REQUESTED, true).apply();
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        return;
      }
    } else {
      preferences.edit().putBoolean(PAIRING_NOTIFICATIONS, true).apply();
      if (pairingNotificationsEnabled()) {
        sendPairingEvent("notifications-result", "");
        return;
      }
    }

    // Tells the page to refresh before leaving for settings. onResume asks again on return.
    sendPairingEvent("notifications-result", "");
    Intent settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
        : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName()));
    try {
      startActivity(settings);
    } catch (ActivityNotFoundException ignored) {
    }
  }

  /**
   * Notifications count as enabled only if three things hold. The permission must be granted, or
   * on older versions the opt-in flag set. The pairing channel must not be switched off. App
   * notifications must be allowed.
   */
  private boolean pairingNotificationsEnabled() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    } else if (!getPreferences(MODE_PRIVATE).getBoolean(PAIRING_NOTIFICATIONS, false)) {
      return false;
    }
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = manager.getNotificationChannel(PAIRING_CHANNEL);
      if (channel != null
          && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
        return false;
      }
    }
    return manager.areNotificationsEnabled();
  }

  private void notifyRobotPaired(String id) {
    if (!pairingNotificationsEnabled()) {
      return;
    }
    // Tapping the notification brings back the existing activity instead of stacking a new one.
    PendingIntent opener = PendingIntent.getActivity(this, 0,
        new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, PAIRING_CHANNEL)
        : new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
    notification
        .setSmallIcon(R.drawable.robot_x_notification)
        .setContentTitle("Robot added")
        .setContentText(id + " is ready in My Robots.")
        .setContentIntent(opener)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setAutoCancel(true);
    try {
      // A fixed notification id of 1 means each new pairing replaces the previous notification.
      getSystemService(NotificationManager.class).notify(1, notification.build());
    } catch (SecurityException ignored) {
    }
  }

  private static final String NOTIFICATIONS_REQUESTED = "notifications-requested";
  private static final String PAIRING_CHANNEL = "robot-pairing";
  private static final String PAIRING_NOTIFICATIONS = "pairing-notifications";
  private static final Pattern ROBOT_ID = Pattern.compile("^RX-(?!000)[0-9]{3}$");
  /**
   * The robot id is "RX-" and three digits other than 000. It is followed by four groups of four
   * characters from digits and capital letters other than I, L, O and U.
   */
  private static final Pattern PAIRING_CODE = Pattern.compile(
      "^(RX-(?!000)[0-9]{3})(?:-[0-9A-HJKMNP-TV-Z]{4}){4}$");
  private static final String[] TELEMETRY_FIELDS = {
      "online",
      "lastSeen",
      "status",
      "battery",
      "currentRow",
      "totalRows",
      "seedCount",
      "distanceMm",
      "wifiRssi",
      "batterySampleValid",
      "batterySampleAt",
      "batteryVoltageMv",
      "batteryCurrentMa",
      "batteryWorkingAverageMa",
      "batteryReservePercent",
      "batteryCharging"
  };

  /**
   * Returns the SHA-256 of the UTF-8 code as 64 lowercase hex characters. Each byte becomes two
   * nibbles, so 0xAF gives "af".
   */
  private static String pairingHash(String code) {
    try {
      byte[] bytes = MessageDigest.getInstance("SHA-256")
          .digest(code.getBytes(StandardCharsets.UTF_8));
      StringBuilder value = new StringBuilder(bytes.length * 2);
      for (byte item : bytes) {
        value.append(Character.forDigit((item & 0xf0) >> 4, 16));
        value.append(Character.forDigit(item & 0x0f, 16));
      }
      return value.toString();
    } catch (NoSuchAlgorithmException exception) {
      throw new AssertionError("Android must support SHA-256", exception);
    }
  }

  /**
   * Reads the bundled index.html asset line by line, with newlines restored. A missing asset is
   * treated as a fatal state.
   */
  private String readAppPage() {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        getAssets().open("index.html"), StandardCharsets.UTF_8))) {
      StringBuilder page = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        page.append(line).append('\n');
      }
      return page.toString();
    } catch (IOException exception) {
      throw new IllegalStateException("The app demo page is missing.", exception);
    }
  }
}
