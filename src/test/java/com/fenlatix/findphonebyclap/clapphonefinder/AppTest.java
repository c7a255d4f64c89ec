/*
 * Base for every screen test: it runs under Robolectric, shares the application and its default
 * preferences, and before each test makes the device look like one with a flash and playable tones
 * and clears the app's static state. Its helpers chain the way the user moves through the app:
 * launch opens the launcher's screen, clapScreen clicks start on it, and next opens whatever
 * activity was started last.
 */
package com.fenlatix.findphonebyclap.clapphonefinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Opens the screens as the app does, from the launcher and the real clicks' intents. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void deviceWithFlashAndTones() {
        for (int tone : new int[]{R.raw.siren1, R.raw.ring2, R.raw.ring3, R.raw.ring4}) {
            // ShadowMediaPlayer can prepare only data sources registered here; the info gives each
            // tone 1000 ms of length and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(tone(tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Without this feature the app takes its no-flash path and no camera opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The app keeps these in static fields, which outlive one test.
        AFP_SettingNewActivity.pos = 0;
        AFP_Utils.positions = 0;
        AFP_SoundAndShakeActivity.alarmStopped = true;
        AFP_SoundAndShakeActivity.cam = null;
        AFP_LighterActivity.active = false;
    }

    DataSource tone(int raw) {
        // Builds the android.resource URI for a raw tone, so tests can compare it with the shadow
        // player's data source.
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw);
    }

    AFP_MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry points anywhere but AFP_MainActivity.
        assertEquals(AFP_MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(AFP_MainActivity.class, launcher).setup().get();
    }

    /** Opens the screen that the app started last, which must be the given one. */
    <T extends Activity> T next(Class<T> screen) {
        // Consumes one intent from the started-activity queue; if nothing was started, the intent
        // is null and the test fails on it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup drives the new activity through create, start, resume and visible, as opening the
        // screen would.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    AFP_ClapActivity clapScreen() {
        launch().startButton.performClick();
        return next(AFP_ClapActivity.class);
    }
}
