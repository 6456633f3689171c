/*
 * Checks robot pairing through the RobotPairing bridge, by typed code, by the barcode scanner
 * activity, or from a photo holding a QR. The claim test expects sign-in first. It then checks the
 * code format, the ownership records read back from the Firebase database, the robot-list events
 * and a notification. Photo scans go through pickPhoto, which draws a ZXing QR into a PNG and
 * returns it to the picker.
 */
package com.evravex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.auth.FirebaseUser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    /**
     * A well-formed pairing code whose first part, RX-001, is the robot id the claim reports.
     */
    private static final String CODE = "RX-001-ABCD-EFGH-JKMN-PQRS";

    @Test
    public void claimWritesOwnershipListsTheRobotAndNotifies() throws Exception {
        App app = App.start();
        app.pairing().claim(CODE);
        assertEquals("Sign in to add a robot.", app.event("error"));
        FirebaseUser user = app.signUp("pairing@example.com");
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // RX-000 is refused as a code that was not printed. The next claim shows that a leading
        // space, a robotx: prefix and lower case are all accepted.
        app.pairing().claim("RX-000-ABCD-EFGH-JKMN-PQRS");
        assertEquals("Enter the code printed with the robot QR.", app.event("error"));
        app.pairing().claim(" robotx:" + CODE.toLowerCase());
        assertEquals("RX-001", app.event("claimed"));
        assertEquals("[\"RX-001\"]", app.event("robot-list"));
        // The access record stores the user's uid. The owner's entry stores the SHA-256 of the
        // upper-case code as lowercase hex, zero-padded to 64 digits.
        assertEquals(user.getUid(), App.read("robotAccess/RX-001/ownerUid"));
        assertEquals(String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(CODE.getBytes()))),
                App.read("ownerRobots/" + user.getUid() + "/RX-001"));
        // The notification permission was granted before the claim, so the first posted
        // notification is the one this claim raised.
        Notification added = shadowOf(app.activity.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals("Robot added", shadowOf(added).getContentTitle().toString());

        app.pairing().claim("RX-002-ABCD-EFGH-JKMN-PQRS");
        // The claim and list events are consumed here, so the list event asserted below is the one
        // listRobots sends.
        app.event("claimed");
        app.event("robot-list");
        app.pairing().listRobots();
        assertEquals("[\"RX-001\",\"RX-002\"]", app.event("robot-list"));
    }

    @Test
    public void scannerResultReachesThePage() throws Exception {
        App app = App.start();
        app.pairing().scan();
        // The scanner is started by posted work, so the looper is idled before the started
        // activity is taken.
        app.waitUntil(() -> true);
        ShadowActivity screen = shadowOf(app.activity);
        ShadowActivity.IntentForResult scan = screen.getNextStartedActivityForResult();
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.intent.getComponent().getClassName());
        // The scanner returns its text in the SCAN_RESULT extra.
        screen.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", CODE));
        assertEquals(CODE, app.event("scan"));
    }

    /** Picks a photo holding a QR of this text (none when null) in the photo picker. */
    private static void pickPhoto(App app, String text) throws Exception {
        // A 300-pixel square is drawn black where a matrix bit is set and white elsewhere. A null
        // text leaves an empty matrix, so no QR can be found.
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        BitMatrix qr = text == null ? new BitMatrix(300) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) image.setRGB(x, y, qr.get(x, y) ? 0 : 0xFFFFFF);
        }
        File photo = File.createTempFile("qr-photo", ".png");
        ImageIO.write(image, "png", photo);
        // scanPhoto opens the picker, and answer returns the PNG's file URI as its result.
        app.pairing().scanPhoto();
        app.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void qrPhotoGivesTheCodeOrSaysWhyNot() throws Exception {
        App app = App.start();
        // The upper-case ROBOTX: prefix is accepted and removed, leaving only the code.
        pickPhoto(app, "ROBOTX:" + CODE);
        assertEquals("Reading the selected image…", app.event("scan-progress"));
        assertEquals(CODE, app.event("scan"));
        // A readable QR of other text and a blank image get different errors; only the opening
        // words of each are checked.
        pickPhoto(app, "https://example.com/");
        assertTrue(app.event("scan-error").startsWith("This QR is not a ROBOT X pairing code."));
        pickPhoto(app, null);
        assertTrue(app.event("scan-error").startsWith("No readable QR found."));
    }
}
