/*
 * Checks the clap screen reached from the launcher's start button: opening it starts the detection
 * service and prepares a looping tone chosen by the stored index. Without both permissions it
 * shows a dialog whose OK button requests camera and microphone together. Its setting, help and
 * back controls each leave it finishing, and help's back returns to it.
 */
package com.fenlatix.findphonebyclap.clapphonefinder;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class ClapScreenTest extends AppTest {

    @Test
    public void openingStartsDetectionAndPreparesChosenTone() {
        // The tone follows AFP_SettingNewActivity.pos when the screen opens; index 1 must map to
        // ring4, not to the second tone registered in AppTest.
        AFP_SettingNewActivity.pos = 1;
        AFP_ClapActivity clap = clapScreen();
        assertEquals(AFP_SoundAndShakeActivity.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(tone(R.raw.ring4), shadowOf(clap.mediaPlayer).getDataSource());
        assertTrue(clap.mediaPlayer.isLooping());
    }

    @Test
    public void permissionDialogAsksForCameraAndMicrophoneUnlessBothGranted() {
        AFP_ClapActivity clap = clapScreen();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.permission), shadowOf(dialog).getTitle().toString());
        // Not cancelable, so only the OK button closes it.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.ok).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(clap).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, request.requestedPermissions);
        // The request code is expected to be 100 for both permissions together.
        assertEquals(100, request.requestCode);
        assertFalse(dialog.isShowing());

        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO);
        clapScreen();
        // With both permissions granted, the second clap screen shows no new dialog, so the latest
        // dialog is still the first one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void settingAndHowtoOpenTheirScreensAndBackCloses() {
        AFP_ClapActivity clap = clapScreen();
        clap.setting.performClick();
        next(AFP_SettingNewActivity.class);
        assertTrue(clap.isFinishing());

        clap = clapScreen();
        clap.howtouse.performClick();
        next(AFP_Howto.class);
        assertTrue(clap.isFinishing());

        clap = clapScreen();
        clap.onBackPressed();
        assertTrue(clap.isFinishing());
    }

    @Test
    public void helpShowsHowToAndBackReturnsToClapScreen() {
        clapScreen().howtouse.performClick();
        AFP_Howto help = next(AFP_Howto.class);
        // The layout's root sits first under android.R.id.content, and its first child is the help
        // text.
        ViewGroup screen = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.howto), ((TextView) screen.getChildAt(0)).getText().toString());
        assertTrue(help.findViewById(R.id.adView).isShown());
        help.onBackPressed();
        // Back from help starts a new clap screen rather than just revealing the old one, which
        // already finished.
        next(AFP_ClapActivity.class);
        assertTrue(help.isFinishing());
    }
}
