/*
 * A small activity that handles a view intent carrying exactly the app's manage link. It opens the
 * system app-details settings page for this package and then closes itself.
 */
package com.evravex.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

/** Opens ROBOT X's Android system app-management page from a robotx://manage/app link. */
public final class ManageAppActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())
                && Uri.parse("robotx://manage/app").equals(getIntent().getData())) {
            openAppInfo(this);
        }
        // Finishes on every path, whether the intent matched or not, so the activity never stays
        // on screen.
        finish();
    }

    static void openAppInfo(Context context) {
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Devices without an app-details screen throw ActivityNotFoundException; a long toast then
        // tells the user how to reach the page by hand.
        try { context.startActivity(settings); }
        catch (ActivityNotFoundException cannotOpenSettings) {
            Toast.makeText(context, "Open Android Settings, then Apps > ROBOT X Seed Planter.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
