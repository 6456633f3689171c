/*
 * Robolectric tests for the robot screens: watching a robot, the licence rules MainActivity
 * applies, the telemetry fields passed to the page, and the email-sharing consent flow. Each test
 * starts an App, signs up a user, then drives the object app.pairing() returns and reads the
 * events sent to the page. The licence tests call applyLicense through reflection, so they can
 * feed a licence map directly.
 */
package com.evravex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RobotTest {
    /** MainActivity's own licence path, for tests that begin behind the licence check. */
    static boolean applyLicense(App app, String id, Map<String, Object> license) throws Exception {
        // Reflection reaches applyLicense whatever its access, but a change to its parameter types
        // makes getDeclaredMethod throw NoSuchMethodException.
        Method apply = MainActivity.class.getDeclaredMethod("applyLicense", String.class, FirebaseUser.class, Map.class);
        apply.setAccessible(true);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // invoke returns the boxed result, hence the Boolean cast; an exception raised inside
        // applyLicense arrives wrapped in InvocationTargetException.
        return (Boolean) apply.invoke(app.activity, id, user, license);
    }

    /**
     * validUntil is a time in epoch milliseconds in licenceRules; a null is put as a value, so the
     * key is still present in the map.
     */
    static Map<String, Object> license(boolean enabled, String plan, Long validUntil) {
        Map<String, Object> license = new HashMap<>();
        license.put("enabled", enabled);
        license.put("plan", plan);
        license.put("validUntil", validUntil);
        return license;
    }

    @Test
    public void watchingReadsTheLicenceWhichTheLicenceServerRefuses() throws Exception {
        App app = App.start();
        app.signUp("watcher@example.com");
        app.pairing().watchRobot("RX-001");
        JSONObject license = new JSONObject(app.event("robot-license"));
        assertEquals("RX-001", license.getString("id"));
        assertTrue(license.getBoolean("denied"));
    }

    @Test
    public void validLicenceSendsOnlyTheListedPlainTelemetry() throws Exception {
        App app = App.start();
        app.signUp("telemetry@example.com");
        assertTrue(applyLicense(app, "RX-003", license(true, "lifetime", null)));
        // The licence event is consumed first, so the next read gets the telemetry event; before
        // any robot data is written that event is expected to carry only the id.
        app.event("robot-license");
        assertEquals("{\"id\":\"RX-003\"}", app.event("robot-telemetry"));
        Map<String, Object> robot = new HashMap<>();
        robot.put("battery", 87);
        robot.put("status", "planting");
        robot.put("online", true);
        robot.put("currentRow", Map.of("row", 3));
        // currentRow and secret are not among the expected fields, so the test wants them dropped:
        // four keys remain, the id plus battery, status and online.
        robot.put("secret", "x");
        FirebaseDatabase.getInstance().getReference("robots/RX-003").setValue(robot);
        JSONObject telemetry = new JSONObject(app.event("robot-telemetry"));
        assertEquals(87, telemetry.getInt("battery"));
        assertEquals("planting", telemetry.getString("status"));
        assertTrue(telemetry.getBoolean("online"));
        assertEquals(4, telemetry.length());
    }

    @Test
    public void licenceRules() throws Exception {
        App app = App.start();
        app.signUp("rules@example.com");
        long now = System.currentTimeMillis();
        // An empty map is expected to pass.
        assertTrue(applyLicense(app, "RX-004", new HashMap<>()));
        // An enabled payment plan valid for one more minute passes, while the same plan expired
        // one millisecond ago fails.
        assertTrue(applyLicense(app, "RX-004", license(true, "payment", now + 60_000)));
        assertFalse(applyLicense(app, "RX-004", license(true, "payment", now - 1)));
        // Disabled fails even on a lifetime plan, and a trial plan is refused even while
        // unexpired.
        assertFalse(applyLicense(app, "RX-004", license(false, "lifetime", null)));
        assertFalse(applyLicense(app, "RX-004", license(true, "trial", now + 60_000)));
    }

    @Test
    public void emailSharingNeedsAVerifiedAddress() throws Exception {
        App app = App.start();
        FirebaseUser user = app.signUp("share@example.com");
        // The database record whose appearance and removal the test checks.
        String share = "ownerEmailShares/" + user.getUid();
        app.pairing().getEmailSharing();
        assertEquals("private", app.event("email-sharing"));
        // Sharing an address that is not yet verified answers verify.
        app.pairing().setEmailSharing(true);
        assertEquals("verify", app.event("email-sharing"));
        // In this setup sending the link marks it opened (see FirebaseUser.reload), so the next
        // setEmailSharing(true) is expected to succeed.
        app.pairing().verifySharingEmail();
        assertEquals("Verification email sent. Open the link, then tap Allow.", app.event("email-sharing-error"));
        // Taken before the call, so a consentedAt written during it must be at least this value.
        long before = System.currentTimeMillis();
        app.pairing().setEmailSharing(true);
        assertEquals("shared", app.event("email-sharing"));
        assertEquals("share@example.com", App.read(share + "/email"));
        assertEquals(1L, App.read(share + "/version"));
        assertTrue((Long) App.read(share + "/consentedAt") >= before);
        app.pairing().setEmailSharing(false);
        assertEquals("private", app.event("email-sharing"));
        // Turning sharing off is expected to delete the whole record, not just clear its fields.
        assertNull(App.read(share));
    }
}
