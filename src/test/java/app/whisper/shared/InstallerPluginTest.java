/*
 * Drives the "installer" plugin's install and outcome commands and its two receivers.
 * PackageInstaller results are faked by broadcasting to InstallResultReceiver with a session id,
 * status, message and optional confirmation intent. The plugin keeps its sessions table and
 * waiting field in statics that persist between tests, so setup resets them and discards
 * activities started earlier. install writes a small file and polls until a session is held, and
 * result then decides how the pending answers settle. A confirmation intent opens at once while
 * the activity is in front, otherwise on the next resume only.
 */
package app.whisper.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import app.whisper.AppHost;
import app.whisper.beta.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class InstallerPluginTest {
    private static final Intent CONFIRM = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    private MainActivity activity;
    private Application app;

    @Before
    public void startApp() {
        // Static state survives from test to test, so a session or held confirmation left over
        // would leak into the next test.
        InstallerPlugin.sessions.clear();
        InstallerPlugin.waiting = null;
        activity = AppHost.start();
        app = RuntimeEnvironment.getApplication();
        // Empties the started-activity queue so later checks see only activities this test
        // triggers.
        while (shadowOf(app).getNextStartedActivity() != null) {}
    }

    private static void waitFor(BooleanSupplier done) {
        waitFor(5000, done);
    }

    private static void waitFor(long millis, BooleanSupplier done) {
        // Idles the main looper every 10 ms until the condition holds or the deadline passes. It
        // never fails on timeout, so callers assert afterwards; the outcome test relies on a 300
        // ms wait running out.
        long deadline = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            AppHost.idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle flushes work posted just as the condition became true.
        AppHost.idle();
    }

    private AppHost.Answer call(String command, String args) {
        return AppHost.call(activity, "installer", command, args);
    }

    /** Starts an install of a small file and returns its session once it is held. */
    private int install(AppHost.Answer[] answer) throws IOException {
        File apk = new File(app.getCacheDir(), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // 20000 zero bytes; the content is never checked.
            out.write(new byte[20000]);
        }
        answer[0] = call("install", "{\"path\":\"" + apk.getAbsolutePath() + "\"}");
        waitFor(() -> !InstallerPlugin.sessions.isEmpty());
        // Setup cleared the table, so the single key is this install's session.
        return InstallerPlugin.sessions.keys().nextElement();
    }

    /** Sends the installer's result broadcast for the session. */
    private void result(int session, int status, String detail, Intent confirm) {
        Intent intent = new Intent(app, InstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, detail);
        // A copy is attached so the shared constant is never the object handed to the receiver.
        if (confirm != null) intent.putExtra(Intent.EXTRA_INTENT, new Intent(confirm));
        app.sendBroadcast(intent);
        AppHost.idle();
    }

    @Test
    public void installResolvesWithTheSessionOnTheFirstAnswer() throws IOException {
        // A missing file is rejected at once, before any session exists.
        AppHost.Answer missing = AppHost.run(activity, "installer", "install", "{\"path\":\"/nowhere/update.apk\"}");
        assertEquals("The update file is missing.", missing.error);

        AppHost.Answer[] install = new AppHost.Answer[1];
        int session = install(install);
        result(session, PackageInstaller.STATUS_SUCCESS, null, null);
        waitFor(() -> install[0].answered);
        // The -1 default makes a missing session field fail the comparison.
        assertEquals(session, install[0].data.optInt("session", -1));
    }

    @Test
    public void outcomeWaitsForTheSessionsEnd() throws IOException {
        AppHost.Answer[] install = new AppHost.Answer[1];
        int session = install(install);
        // Pending user action answers install, but the session stays held until a final status.
        result(session, PackageInstaller.STATUS_PENDING_USER_ACTION, null, CONFIRM);
        waitFor(() -> install[0].answered);

        AppHost.Answer outcome = call("outcome", "{\"session\":" + session + "}");
        // Expected to time out: outcome must not answer before the session ends.
        waitFor(300, () -> outcome.answered);
        assertFalse(outcome.answered);
        result(session, PackageInstaller.STATUS_FAILURE_ABORTED, null, null);
        waitFor(() -> outcome.answered);
        assertEquals("The install was cancelled. (status 3)", outcome.error);

        // Once the session has ended, outcome answers at once without an error.
        AppHost.Answer gone = AppHost.run(activity, "installer", "outcome", "{\"session\":" + session + "}");
        assertTrue(gone.answered);
        assertNull(gone.error);
    }

    @Test
    public void confirmationOpensAtOnceWhileInFront() throws IOException {
        AppHost.Answer[] install = new AppHost.Answer[1];
        result(install(install), PackageInstaller.STATUS_PENDING_USER_ACTION, null, CONFIRM);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CONFIRM.getAction(), opened.getAction());
        // The confirmation is started as a new task.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        waitFor(() -> install[0].answered);
        assertNull(install[0].error);
    }

    @Test
    public void updateReopensTheAppAsANewTask() {
        // A replace broadcast for another package is ignored; only the app's own replacement
        // reopens it.
        new UpdatedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        AppHost.idle();
        Intent reopened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
        assertTrue((reopened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void failedFirstAnswersRejectWithTheStatusMessageAndAbandon() throws IOException {
        // Each row is status, status message and expected error. A blank message falls back to the
        // status number, while a real message is appended. Pending user action without a
        // confirmation intent is a failure.
        Object[][] table = {
            {PackageInstaller.STATUS_FAILURE_BLOCKED, "by policy", "Android blocked the install. by policy"},
            {PackageInstaller.STATUS_FAILURE_ABORTED, " ", "The install was cancelled. (status 3)"},
            {PackageInstaller.STATUS_PENDING_USER_ACTION, null, "Android asked for a confirmation it did not provide."},
        };
        for (Object[] row : table) {
            AppHost.Answer[] install = new AppHost.Answer[1];
            result(install(install), (Integer) row[0], (String) row[1], null);
            waitFor(() -> install[0].answered);
            assertEquals(row[2], install[0].error);
            // Every failed first answer also drops the session from the table.
            assertTrue(InstallerPlugin.sessions.isEmpty());
        }
        // The sessions are abandoned in the package installer too, not just forgotten by the
        // plugin.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void confirmationKeptInBackgroundOpensOnTheNextResumeOnly() throws IOException {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // Paused, the confirmation must be held instead of started.
        instrumentation.callActivityOnPause(activity);
        AppHost.Answer[] install = new AppHost.Answer[1];
        result(install(install), PackageInstaller.STATUS_PENDING_USER_ACTION, null, CONFIRM);
        assertNull(shadowOf(app).getNextStartedActivity());

        instrumentation.callActivityOnResume(activity);
        assertEquals(CONFIRM.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        // A held confirmation opens once; a second pause and resume starts nothing.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
