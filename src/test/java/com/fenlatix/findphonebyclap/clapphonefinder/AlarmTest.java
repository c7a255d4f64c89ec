/*
 * Drives the clap-detection service under Robolectric with a shadowed recorder whose peak the test
 * sets, then advances the main looper so each poll hears that level. Every test reaches the
 * service the way a user does: launcher, start button, clap screen, then the service built from
 * the intent that screen started. Two loud polls start the alarm, and the tests check what it
 * turns on (torch, looping tone, volume, wake lock, keyguard) and that each way of stopping undoes
 * all of it. The service's static fields are read directly, and AppTest resets them before each
 * test because they outlive one.
 */
package com.fenlatix.findphonebyclap.clapphonefinder;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Installs Microphone for every MediaRecorder in these tests, so the service's recorder reads its
 * amplitude from the static peak.
 */
@Config(shadows = AlarmTest.Microphone.class)
public class AlarmTest extends AppTest {
    /**
     * Only the outcomes fix these: two LOUD polls start the alarm and QUIET polls never do;
     * nothing here shows the service's own threshold.
     */
    static final int LOUD = 30000;
    static final int QUIET = 1000;

    /** Stands in for the microphone: each poll hears the peak that the test sets. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static int peak;
        static boolean busy;

        @Implementation
        protected int getMaxAmplitude() {
            return peak;
        }

        @Override
        @Implementation
        protected void prepare() {
            // Imitates a microphone held elsewhere: prepare throws and the shadow never reaches
            // the prepared state.
            if (busy) {
                throw new IllegalStateException("microphone busy");
            }
            super.prepare();
        }

        @Override
        @Implementation
        protected void start() {
            // Makes start fail unless prepare succeeded first, so a service that starts without
            // preparing, or after a failed prepare, gets an exception.
            if (getState() != STATE_PREPARED) {
                throw new IllegalStateException("not prepared");
            }
            super.start();
        }
    }

    AudioManager audio;
    ServiceController<AFP_SoundAndShakeActivity> service;
    Camera cam;
    MediaPlayer mp;
    KeyguardManager.KeyguardLock keyguard;

    @Before
    public void quietRoomInsideTheWindow() {
        audio = app.getSystemService(AudioManager.class);
        // Volume 7 is the baseline that assertStopped expects back after any stop.
        audio.setStreamVolume(STREAM_MUSIC, 7, 0);
        Microphone.peak = QUIET;
        Microphone.busy = false;
        // Puts now inside a window that opens this minute and closes two minutes later.
        window(0, 2);
    }

    /** Sets the start/end window to now plus the given minutes, wrapping past midnight. */
    void window(int start, int end) {
        Calendar now = Calendar.getInstance();
        // Minute of the day, 0 to 1439; the mod keeps offsets in that range, so at 23:59 (1439)
        // window(0, 2) stores 23:59 to 00:01.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int from = (minute + start) % 1440;
        int to = (minute + end) % 1440;
        // commit writes synchronously, so the service created afterwards reads the new window.
        pref.edit().putInt("starthr", from / 60).putInt("startmin", from % 60)
                .putInt("endhr", to / 60).putInt("endmin", to % 60).commit();
    }

    /** The service as the clap screen starts it. */
    void listen() {
        clapScreen();
        // create runs only the service's onCreate; polling must already begin there, since
        // onStartCommand is never called.
        service = Robolectric.buildService(AFP_SoundAndShakeActivity.class,
                shadowOf(app).getNextStartedService()).create();
    }

    /** The next polls, 100 ms apart, hear this peak. */
    void hear(int peak, int polls) {
        Microphone.peak = peak;
        // idleFor runs every main-looper task due within the span, so 2 polls advance 200 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100L * polls));
    }

    /** Two claps that the running service hears; keeps the torch and tone that they start. */
    void clapTwice() {
        listen();
        hear(LOUD, 2);
        // Captured before any stop, because stopping nulls the static fields while assertStopped
        // still needs these objects.
        cam = AFP_SoundAndShakeActivity.cam;
        mp = AFP_SoundAndShakeActivity.mp;
        keyguard = AFP_SoundAndShakeActivity.mKeyguardLock;
    }

    /**
     * Checks that every effect of clapTwice is undone: camera released and field cleared, player
     * in END (released) and cleared, volume back to 7, wake lock dropped, keyguard enabled again.
     */
    void assertStopped() {
        assertTrue(shadowOf(cam).isReleased());
        assertNull(AFP_SoundAndShakeActivity.cam);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
        assertNull(AFP_SoundAndShakeActivity.mp);
        assertEquals(7, audio.getStreamVolume(STREAM_MUSIC));
        assertTrue(AFP_SoundAndShakeActivity.alarmStopped);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(keyguard).isEnabled());
    }

    @Test
    public void twoClapsLightTorchLoopToneRaiseVolumeWakeAndOpenAlarmScreen() {
        clapTwice();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cam.getParameters().getFlashMode());
        assertEquals(tone(R.raw.siren1), shadowOf(mp).getDataSource());
        assertTrue(mp.isPlaying() && mp.isLooping());
        // The alarm first sets the music volume to 2; 31 quiet polls (3.1 s) later it has risen by
        // one step to 3.
        assertEquals(2, audio.getStreamVolume(STREAM_MUSIC));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(keyguard).isEnabled());
        hear(QUIET, 31);
        assertEquals(3, audio.getStreamVolume(STREAM_MUSIC));
        next(AFP_LighterActivity.class);
    }

    @Test
    public void overnightWindowTakesClapsBeforeItsEnd() {
        // Starts 3 minutes from now and ends 2 minutes from now, so the window crosses midnight;
        // at 10:00 that is 10:03 to 10:02 next day, and now falls in the part before its end.
        window(3, 2);
        clapTwice();
        assertFalse(AFP_SoundAndShakeActivity.alarmStopped);
    }

    @Test
    public void busyMicrophoneLeavesTheServiceRunningButDeaf() {
        // prepare will throw; the service must survive it, stay created and never start the alarm.
        Microphone.busy = true;
        clapTwice();
        assertTrue(AFP_SoundAndShakeActivity.isInstanceCreated());
        assertTrue(AFP_SoundAndShakeActivity.alarmStopped);
    }

    @Test
    public void oneClapPerSecondOrClapsOverMusicLightNothing() {
        listen();
        // Two single loud polls a second apart (10 quiet polls between) must not count as a double
        // clap.
        hear(LOUD, 1);
        hear(QUIET, 10);
        hear(LOUD, 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        // While music plays, even two loud polls in a row are ignored.
        shadowOf(audio).setIsMusicActive(true);
        hear(LOUD, 2);
        assertNull(AFP_SoundAndShakeActivity.cam);
        assertTrue(AFP_SoundAndShakeActivity.alarmStopped);
    }

    @Test
    public void loudPollOutsideTheWindowStopsAlarmAndClosesAlarmScreen() {
        clapTwice();
        AFP_LighterActivity alarm = next(AFP_LighterActivity.class);
        // Moves the window 2 to 3 minutes ahead, so now lies outside it and the next loud poll
        // stops instead of starting.
        window(2, 3);
        hear(LOUD, 1);
        assertStopped();
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void stoppingTheServiceStopsAlarm() {
        clapTwice();
        service.destroy();
        assertStopped();
    }

    @Test
    public void foundStopsAlarmAndLeavesTheApp() {
        clapTwice();
        AFP_LighterActivity alarm = next(AFP_LighterActivity.class);
        // Empties the queue so that the exit intent is the next started activity to inspect.
        shadowOf(app).clearNextStartedActivities();
        alarm.found.performClick();
        assertStopped();
        assertTrue(alarm.isFinishing());
        Intent exit = shadowOf(app).peekNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, exit.getFlags());
        // next builds AFP_FinishRecenta from the exit intent, whose onCreate finishes it at once.
        assertTrue(next(AFP_FinishRecenta.class).isFinishing());
    }

    @Test
    public void backStopsAlarm() {
        clapTwice();
        AFP_LighterActivity alarm = next(AFP_LighterActivity.class);
        alarm.onBackPressed();
        assertStopped();
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void xyzClosesAlarmScreenOnlyWhileItLives() {
        clapTwice();
        // Built through a controller so the test can destroy it later and check that its receiver
        // goes away.
        ActivityController<AFP_LighterActivity> alarm = Robolectric.buildActivity(
                AFP_LighterActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        app.sendBroadcast(new Intent("xyz"));
        // The broadcast is delivered on the main looper, so it needs idling before the check.
        shadowOf(getMainLooper()).idle();
        assertTrue(alarm.get().isFinishing());
        alarm.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("xyz")));
    }

    @Test
    public void withFlashAndSirenOffClapsOnlyOpenAlarmScreen() {
        // With both effects off the alarm still counts as running and opens its screen, but no
        // camera opens, the player never plays and the volume stays at 7.
        pref.edit().putBoolean("flash", false).putBoolean("siren", false).commit();
        clapTwice();
        assertNull(cam);
        assertFalse(mp.isPlaying());
        assertEquals(7, audio.getStreamVolume(STREAM_MUSIC));
        assertFalse(AFP_SoundAndShakeActivity.alarmStopped);
        next(AFP_LighterActivity.class);
    }
}
