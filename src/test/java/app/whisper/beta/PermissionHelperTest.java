/*
 * Checks the tag format built by Logger and two PermissionHelper rules: a permission counts as
 * requested only when the app's manifest names it, and areAllGranted checks permissions in the
 * given order and returns false at the first one that is refused.
 */
package app.whisper.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContextWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    @Test
    public void loggerTags() {
        // With no parts the tag is just "Tauri"; each part is appended after a slash.
        assertEquals("Tauri", Logger.Companion.buildTag());
        assertEquals("Tauri/a/b", Logger.Companion.buildTag("a", "b"));
    }

    @Test
    public void requestedMeansNamedInTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        // Expects the test manifest to name RECORD_AUDIO and not READ_CONTACTS.
        assertTrue(PermissionHelper.isPermissionRequested(app, Manifest.permission.RECORD_AUDIO));
        assertFalse(PermissionHelper.isPermissionRequested(app, Manifest.permission.READ_CONTACTS));
    }

    @Test
    public void allGrantedStopsAtTheFirstRefusal() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        List<String> checked = new ArrayList<>();
        // Wraps the application so that every permission passed to checkPermission is logged,
        // which lets the test assert how many checks ran and in what order.
        ContextWrapper context = new ContextWrapper(app) {
            @Override
            public int checkPermission(String permission, int pid, int uid) {
                checked.add(permission);
                return super.checkPermission(permission, pid, uid);
            }
        };
        // An empty array counts as all granted and checks nothing.
        assertTrue(PermissionHelper.areAllGranted(context, new String[0]));
        assertTrue(PermissionHelper.areAllGranted(context, new String[] {Manifest.permission.RECORD_AUDIO}));
        assertFalse(PermissionHelper.areAllGranted(context,
                new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}));
        // Only two checks in all: the empty array adds none, the second call adds RECORD_AUDIO,
        // and the third stops at the refused CAMERA before it reaches RECORD_AUDIO.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), checked);
    }
}
