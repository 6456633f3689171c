/*
 * Installs Play Integrity as the Firebase App Check provider on the given FirebaseApp, so requests
 * made through that app carry App Check tokens.
 */
package com.evravex.mobile;

import com.google.firebase.FirebaseApp;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory;

final class CropAppCheck {
  static void install(FirebaseApp app) {
    FirebaseAppCheck.getInstance(app)
        .installAppCheckProviderFactory(PlayIntegrityAppCheckProviderFactory.getInstance());
  }
}
