/*
 * Alarm screen shown while the phone is ringing: it runs fullscreen and stops the alarm from the
 * found button, from back or from onDestroy. The camera, player, saved volume and volume task it
 * stops are static fields of AFP_SoundAndShakeActivity, and the static alarmStopped flag makes the
 * first of the three paths do the cleanup while the later ones skip it. The static active flag
 * lets other code see whether this screen is between onStart and onStop. A broadcast with action
 * "xyz" finishes the screen, and onDestroy unregisters that receiver and removes the repeating
 * runnable.
 */
package com.fenlatix.findphonebyclap.clapphonefinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

public class AFP_LighterActivity extends AppCompatActivity {
    Handler handler;
    Runnable runnable;
    RelativeLayout relativeLayout;
    Button found;
    SharedPreferences pref;
    int counter = 0;
    Typeface ttf;
    // Sound data
    AudioManager manager;

    /**
     * Static, so other classes can read it without an instance; true only between onStart and
     * onStop.
     */
    static boolean active = false;

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.afp_activity_lighter);
        // Hides the status bar so the alarm screen fills the display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        found = findViewById(R.id.found);
        found.setTypeface(ttf);
        manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Created on the main thread in onCreate, so posted runnables run on the main looper.
        handler = new Handler();
        runnable = new RepeatRunnable();
        found.setOnClickListener(new FoundClickListener());
        // Registration pairs with unregisterReceiver in onDestroy; the receiver field is set at
        // construction, before onCreate runs, so it is not null here.
        registerReceiver(finishReceiver, new IntentFilter("xyz"));


    }

    /**
     * Stops the alarm once, then exits through AFP_FinishRecenta and finishes this screen whether
     * or not the alarm was already stopped.
     */
    class FoundClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The found button, back and onDestroy all check alarmStopped, so the camera and player
            // are released at most once.
            if (!AFP_SoundAndShakeActivity.alarmStopped) {

                // Flash cleanup runs only when the flash preference, default true, is on and the
                // device reports a camera flash; any exception, such as a NullPointerException
                // when cam is already null, is printed and ignored.
                if (pref.getBoolean("flash", true) && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    try {
                        AFP_SoundAndShakeActivity.cam.stopPreview();
                        AFP_SoundAndShakeActivity.cam.release();
                        AFP_SoundAndShakeActivity.cam = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Steps for the tone: restore the volume saved in curvol, then cancel volumeTask so
                // it does not run again after the player is gone, then stop, release and null the
                // player.
                if (pref.getBoolean("siren", true)) {
                    try {
                        if (AFP_SoundAndShakeActivity.mp != null) {
                            // Flag 0 sets the volume without showing the system volume panel.
                            manager.setStreamVolume(AudioManager.STREAM_MUSIC, AFP_SoundAndShakeActivity.curvol, 0);
                            AFP_SoundAndShakeActivity.volumeHandler.removeCallbacks(AFP_SoundAndShakeActivity.volumeTask);
                            AFP_SoundAndShakeActivity.mp.stop();
                            AFP_SoundAndShakeActivity.mp.release();
                            AFP_SoundAndShakeActivity.mp = null;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                AFP_SoundAndShakeActivity.releaseScreen();
                // alarmStopped is set even when both settings are off, so the later back and
                // destroy handlers skip their cleanup.
                AFP_SoundAndShakeActivity.alarmStopped = true;
            }
            AFP_FinishRecenta.exitApplication(getApplicationContext());
            AFP_LighterActivity.this.finish();
        }
    }

    /**
     * Once posted, it reposts itself every 500 ms, so it keeps running until removeCallbacks in
     * onDestroy.
     */
    class RepeatRunnable implements Runnable {
        @Override
        public void run() {
            handler.postDelayed(this, 500);
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen first; onDestroy then finds alarmStopped already true and
        // skips a second release.
        super.onBackPressed();
        if (!AFP_SoundAndShakeActivity.alarmStopped) {
            if (pref.getBoolean("flash", true)
                    && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                try {
                    AFP_SoundAndShakeActivity.cam.stopPreview();
                    AFP_SoundAndShakeActivity.cam.release();
                    AFP_SoundAndShakeActivity.cam = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (pref.getBoolean("siren", true)) {
                if (AFP_SoundAndShakeActivity.mp != null) {
                    manager.setStreamVolume(AudioManager.STREAM_MUSIC, AFP_SoundAndShakeActivity.curvol, 0);
                    AFP_SoundAndShakeActivity.volumeHandler.removeCallbacks(AFP_SoundAndShakeActivity.volumeTask);
                    AFP_SoundAndShakeActivity.mp.stop();
                    AFP_SoundAndShakeActivity.mp.release();
                    AFP_SoundAndShakeActivity.mp = null;
                }
            }
            AFP_SoundAndShakeActivity.releaseScreen();
            AFP_SoundAndShakeActivity.alarmStopped = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reached with the alarm still running when the screen ends another way, for example
        // through the "xyz" broadcast; the same steps as the found button then run here.
        if (!AFP_SoundAndShakeActivity.alarmStopped) {
            if (pref.getBoolean("flash", true)
                    && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                try {
                    AFP_SoundAndShakeActivity.cam.stopPreview();
                    AFP_SoundAndShakeActivity.cam.release();
                    AFP_SoundAndShakeActivity.cam = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (pref.getBoolean("siren", true)) {
                if (AFP_SoundAndShakeActivity.mp != null) {
                    manager.setStreamVolume(AudioManager.STREAM_MUSIC, AFP_SoundAndShakeActivity.curvol, 0);
                    AFP_SoundAndShakeActivity.volumeHandler.removeCallbacks(AFP_SoundAndShakeActivity.volumeTask);
                    AFP_SoundAndShakeActivity.mp.stop();
                    AFP_SoundAndShakeActivity.mp.release();
                    AFP_SoundAndShakeActivity.mp = null;
                }
            }
            AFP_SoundAndShakeActivity.releaseScreen();
            AFP_SoundAndShakeActivity.alarmStopped = true;
        }
        // Removed after cleanup so the self-reposting runnable does not keep running after the
        // activity is gone.
        handler.removeCallbacks(runnable);
        // Matches the registration in onCreate, so the receiver is not left registered after
        // destruction.
        unregisterReceiver(finishReceiver);
    }
    private final BroadcastReceiver finishReceiver = new FinishReceiver();

    /**
     * Finishes the screen when a broadcast with action "xyz" arrives.
     */
    class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
