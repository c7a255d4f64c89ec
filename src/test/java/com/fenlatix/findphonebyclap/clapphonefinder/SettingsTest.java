/*
 * Checks the settings screen that the clap screen's setting button opens. Its flash and siren
 * boxes mirror the "flash" and "siren" preferences, and each click stores the new state, so a
 * reopened screen shows it. The tone spinner stores its index both in AFP_SettingNewActivity.pos
 * and in AFP_Utils.positions. The test button toggles torch and looping tone together and switches
 * its background between the on and off drawables. Whatever it started is released by a second
 * click or by leaving the screen.
 */
package com.fenlatix.findphonebyclap.clapphonefinder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    AFP_SettingNewActivity settings(AFP_ClapActivity clap) {
        clap.setting.performClick();
        return next(AFP_SettingNewActivity.class);
    }

    AFP_SettingNewActivity settings() {
        return settings(clapScreen());
    }

    /** Back to the clap screen, and its setting button again. */
    AFP_SettingNewActivity reopen(AFP_SettingNewActivity settings) {
        // Back from settings starts the clap screen again; reopen opens that one and clicks its
        // setting button, so the result is a new settings instance that reads its state from the
        // preferences.
        settings.onBackPressed();
        return settings(next(AFP_ClapActivity.class));
    }

    int background(AFP_SettingNewActivity settings) {
        // The resource the background was inflated from tells which of the two drawables is
        // showing.
        return shadowOf(settings.onoff.getBackground()).getCreatedFromResId();
    }

    @Test
    public void boxesShowStoredFlashAndSirenAndStoreEachClick() {
        // Only flash is stored; siren is absent, and its box still shows checked, so a missing
        // siren preference counts as on.
        pref.edit().putBoolean("flash", false).commit();
        AFP_SettingNewActivity settings = settings();
        assertFalse(settings.flashlight_check.isChecked());
        assertTrue(settings.siren_check.isChecked());
        settings.flashlight_check.performClick();
        settings.siren_check.performClick();
        settings = reopen(settings);
        assertTrue(settings.flashlight_check.isChecked());
        assertFalse(settings.siren_check.isChecked());
    }

    @Test
    public void chosenToneIsStoredToastedAndShownWhenSettingsReopen() {
        AFP_SettingNewActivity settings = settings();
        SpinnerAdapter tones = settings.spinner1.getAdapter();
        assertEquals(4, tones.getCount());
        // A null convertView makes the adapter inflate a fresh row; row 2 is labelled
        // Ringtone_003, so labels count from 1.
        TextView row = tones.getView(2, null, settings.spinner1).findViewById(R.id.song_name);
        assertEquals("Ringtone_003", row.getText().toString());
        settings.spinner1.setSelection(2);
        // The spinner reports the selection through a callback posted on the main looper, so
        // nothing is stored until it idles.
        shadowOf(getMainLooper()).idle();
        assertEquals(2, AFP_SettingNewActivity.pos);
        assertEquals(2, AFP_Utils.positions);
        // The toast shows the stored index, not the tone's label.
        assertEquals("select_2", ShadowToast.getTextOfLatestToast());

        assertEquals(2, reopen(settings).spinner1.getSelectedItemPosition());
    }

    @Test
    public void testButtonLightsTorchAndLoopsToneThenStopsAndReleasesBoth() {
        AFP_SettingNewActivity settings = settings();
        settings.onoff.performClick();
        Camera cam = settings.cam;
        MediaPlayer mp = settings.mp;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        // The torch shows only while the camera preview runs, so the button must start the preview
        // too.
        assertTrue(shadowOf(cam).isPreviewing());
        assertEquals(tone(R.raw.siren1), shadowOf(mp).getDataSource());
        assertTrue(mp.isPlaying() && mp.isLooping());
        assertEquals(R.drawable.on, background(settings));

        settings.onoff.performClick();
        assertTrue(shadowOf(cam).isReleased());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertNull(settings.cam);
        assertNull(settings.mp);
        assertEquals(R.drawable.off, background(settings));
    }

    @Test
    public void testAlertIsReleasedByStopAfterItsBoxesAreUncheckedAndByLeaving() {
        clapScreen().setting.performClick();
        ActivityController<AFP_SettingNewActivity> screen = Robolectric.buildActivity(
                AFP_SettingNewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AFP_SettingNewActivity settings = screen.get();
        settings.onoff.performClick();
        Camera cam = settings.cam;
        MediaPlayer mp = settings.mp;
        // The boxes change while the test is running, yet the next click must still release the
        // camera and player that were started.
        settings.flashlight_check.performClick();
        settings.siren_check.performClick();
        settings.onoff.performClick();
        assertTrue(shadowOf(cam).isReleased());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());

        // Turns both effects back on and starts the test again, this time leaving the screen
        // without stopping it.
        settings.flashlight_check.performClick();
        settings.siren_check.performClick();
        settings.onoff.performClick();
        cam = settings.cam;
        mp = settings.mp;
        settings.onBackPressed();
        // By the end of destroy the camera and player started above must be released.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(cam).isReleased());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
    }

    @Test
    public void withSirenOffAndNoFlashTheTestButtonTurnsOnButLightsAndPlaysNothing() {
        // With no flash feature no camera is opened, and with siren off no player is made; the
        // button still switches to on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        pref.edit().putBoolean("siren", false).commit();
        AFP_SettingNewActivity settings = settings();
        settings.onoff.performClick();
        assertNull(settings.cam);
        assertNull(settings.mp);
        assertEquals(R.drawable.on, background(settings));
    }
}
