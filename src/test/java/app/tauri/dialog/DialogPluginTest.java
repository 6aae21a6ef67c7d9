/*
 * Robolectric tests for the dialog plugin's showMessageDialog command, called through AppHost as
 * the page would call it. Each dialog is shown by a call and the main looper is idled so it
 * appears. Then a button or the back key is pressed and the looper is idled again so the answer
 * arrives. The answer's value must be the label of what was pressed. With only a message, the
 * negative and neutral buttons are hidden, the positive button answers "Ok" and back answers
 * "Cancel".
 */
package app.tauri.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.whisper.AppHost;
import app.whisper.beta.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogPluginTest {
    /**
     * Gives all three buttons their own label, so the answer tells which one was pressed.
     */
    private static final String ALL = "{\"title\":\"Update\",\"message\":\"Install now?\","
            + "\"okButtonLabel\":\"Install\",\"noButtonLabel\":\"No\",\"cancelButtonLabel\":\"Later\"}";
    private MainActivity activity;
    private AppHost.Answer answer;

    @Before
    public void startApp() {
        activity = AppHost.start();
    }

    /** Runs showMessageDialog as the page would and returns the dialog it shows. */
    private AlertDialog show(String args) {
        // The answer is kept in the field so press can read what this show's call answered, and
        // each new show replaces it.
        answer = AppHost.call(activity, "dialog", "showMessageDialog", args);
        AppHost.idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the button (0: the back key) and returns the label the call answered with. */
    private String press(AlertDialog dialog, int which) throws Exception {
        if (which == 0) dialog.onBackPressed();
        else dialog.getButton(which).performClick();
        AppHost.idle();
        // Every press, the back key included, must close the dialog before its answer is read.
        assertFalse(dialog.isShowing());
        return answer.data.getString("value");
    }

    @Test
    public void showMessageDialogAnswersWithThePressedButtonsLabel() throws Exception {
        AlertDialog dialog = show(ALL);
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("Install now?", shadowOf(dialog).getMessage().toString());
        assertEquals("Install", press(dialog, DialogInterface.BUTTON_POSITIVE));
        assertEquals("No", press(show(ALL), DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Later", press(show(ALL), DialogInterface.BUTTON_NEUTRAL));

        dialog = show("{\"message\":\"Saved\"}");
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertEquals("Ok", press(dialog, DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void backPressAnswersWithTheCancelLabelOrCancel() throws Exception {
        assertEquals("Later", press(show(ALL), 0));
        assertEquals("Cancel", press(show("{\"message\":\"Saved\"}"), 0));
    }
}
