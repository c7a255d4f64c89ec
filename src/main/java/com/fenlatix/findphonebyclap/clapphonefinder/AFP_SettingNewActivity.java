/*
 * Provides a screen for choosing whether the alert lights the camera torch, plays a looping sound,
 * or both, which sound plays, and for starting or stopping that alert by hand. The checkbox states
 * are saved in the default shared preferences under "flash" and "siren", and each defaults to true
 * when nothing is stored. The spinner choice is kept in the static pos and copied into
 * AFP_Utils.positions, so the next time this screen opens it starts on that choice. The on/off
 * button toggles on isReady: one click fills cam and mp, the next releases whatever they hold, and
 * onDestroy releases them too. An interstitial ad is loaded once and shown after some unchecks and
 * after each manual stop, alongside a banner.
 */
package com.fenlatix.findphonebyclap.clapphonefinder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class AFP_SettingNewActivity extends AppCompatActivity  {

    public static int RINGTONE_DEF = 0;
    public static boolean VIBRATE_DEF = true;
    public static String RINGTONE = "ring";
    public static String VIBRATE = "vii";
    public Button onoff;
    public Spinner spinner1;
    public CheckBox flashlight_check;
    public CheckBox siren_check;
    public CheckBox vibrate_check;
    public EditText starttime;
    public EditText endtime;
    static final int START_TIME_DIALOG_ID = 1111;
    static final int END_TIME_DIALOG_ID = 1112;
    public ImageView iv_back;
    SharedPreferences pref;
    public static List<Uri> ringtonesUri = new ArrayList<Uri>();
    SharedPreferences appPreferences;
    MediaPlayer mp;
    Camera cam;
    /**
     * Labels for the spinner adapter; their order matches the pos values 0 to 3 that the on/off
     * handler maps to raw sound resources.
     */
    String[] Songs={"Ringtone_001","Ringtone_002","Ringtone_003","Ringtone_004"};
    /**
     * True while no alert is running. Each on/off click flips it, so it decides whether the next
     * click starts or stops the alert.
     */
    Boolean isReady = true;
    private List<String> ringtonesNames = new ArrayList<String>();
    /**
     * Static, so the last spinner choice outlives this instance. It is written in onItemSelected
     * and read only when an alert starts.
     */
    public static int pos;
    /**
     * Loaded once per onCreate; every show() below is guarded by isLoaded(), so a click before
     * loading finishes shows nothing.
     */
    InterstitialAd entryInterstitialAd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.afp_activity_setting_new);
        entryInterstitialAd = new InterstitialAd(this);
        entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        entryInterstitialAd.loadAd(adRequest);

        AdView banAdView = findViewById(R.id.adView);
        AdRequest bannerAdRequest = new AdRequest.Builder().build();
        banAdView.loadAd(bannerAdRequest);

        // bind must run before the listeners are attached, because it assigns flashlight_check,
        // siren_check and onoff, which would still be null otherwise.
        bind();
        // Same default preferences file that bind stored in pref; the handlers below read and
        // write through pref.
        appPreferences = PreferenceManager.getDefaultSharedPreferences(this);


        flashlight_check.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // isChecked is read after the click has toggled the box, so the stored value is
                // the box's new state. commit writes synchronously before the ad step.
                if (flashlight_check.isChecked()) {
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("flash", true);
                    ed.commit();
                } else {
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("flash", false);
                    ed.commit();
                    // The ad is shown only when the box is unchecked, not when it is checked.
                    if (entryInterstitialAd.isLoaded()) {
                        entryInterstitialAd.show();
                    }
                }
            }
        });

        // Same pattern as the flash box, for the "siren" key.
        siren_check.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                if (siren_check.isChecked()) {
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("siren", true);
                    ed.commit();
                } else {
                    SharedPreferences.Editor ed = pref.edit();
                    ed.putBoolean("siren", false);
                    ed.commit();
                    if (entryInterstitialAd.isLoaded()) {
                        entryInterstitialAd.show();
                    }
                }

            }
        });

        // Start-or-stop toggle that shares cam, mp and isReady with onDestroy.
        onoff.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                if (isReady) {
                    // The default of true matches bind's default, so with no stored key the torch
                    // is tried, just as the box showed checked.
                    if (pref.getBoolean("flash", true)) {
                        // On a device without a flash cam stays null, so the stop branch skips the
                        // camera entirely.
                        if (getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_CAMERA_FLASH)) {
                            try {
                                // Camera.open() throws if the camera is busy or missing. The catch
                                // keeps that from stopping the siren step below. cam stays open
                                // until the stop click or leaving, which keeps the torch lit.
                                cam = Camera.open();
                                Camera.Parameters p = cam.getParameters();
                                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                cam.setParameters(p);
                                cam.startPreview();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    if(pref.getBoolean("siren", true))
                    {
                        try {

                            // Maps the spinner index to a sound; for example, pos 2 picks
                            // R.raw.ring2. MediaPlayer.create returns an already prepared player,
                            // which is why start can follow with no prepare call.
                            if(pos==0)
                            {
                                mp = MediaPlayer.create(getApplicationContext(),R.raw.siren1);
                            }
                            else if(pos==1)
                            {
                                mp = MediaPlayer.create(getApplicationContext(),R.raw.ring4);
                            }
                            else if(pos==2)
                            {
                                mp = MediaPlayer.create(getApplicationContext(),R.raw.ring2);
                            }
                            else if(pos==3)
                            {
                                mp = MediaPlayer.create(getApplicationContext(),R.raw.ring3);
                            }
                            // Looping is set before start so the sound repeats until the stop
                            // click or leaving.
                            mp.setLooping(true);
                            mp.start();

                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    // The button image and isReady change even when neither torch nor sound
                    // started, so the next click always takes the stop branch.
                    onoff.setBackgroundResource(R.drawable.on);
                    isReady = false;
                } else {
                    // What gets released is what the start click left held, so unchecking a box
                    // while the alert runs does not leave the torch or the tone on.
                    if (cam != null) {
                        // The camera is released only when the flash feature check passes, the
                        // same gate that let it open.
                        if (getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_CAMERA_FLASH)) {
                            try {
                                cam.stopPreview();
                                cam.release();
                                cam = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Nulling mp after release lets onDestroy and later clicks tell that nothing
                    // is held.
                    if (mp != null) {
                        mp.stop();
                        mp.release();
                        mp = null;
                    }
                    onoff.setBackgroundResource(R.drawable.off);
                    isReady = true;
                    // The ad follows each manual stop, after the torch and sound are already
                    // released.
                    if (entryInterstitialAd.isLoaded()) {
                        entryInterstitialAd.show();
                    }
                }
            }
        });




    }
    @Override
    public void onBackPressed() {
        // Back goes explicitly to AFP_ClapActivity and then finishes this screen, so it leaves the
        // back stack. finish also leads to onDestroy, which releases any running alert.
        Intent in = new Intent(
                this,
                AFP_ClapActivity.class);
        startActivity(in);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving while the alert runs stops it, as the stop click would.
        if (cam != null) {
            cam.stopPreview();
            cam.release();
            cam = null;
        }
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }


    //region Main Methods
    private void bind() {

        // pref is fetched first because both checkbox states are read from it right after.
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        flashlight_check = findViewById(R.id.flashlight_check);
        // The default of true here matches the on/off handler's default, so the boxes show what a
        // start click would actually do.
        flashlight_check.setChecked(pref.getBoolean("flash", true));

        siren_check = findViewById(R.id.siren_check);
        siren_check.setChecked(pref.getBoolean("siren", true));

        onoff = findViewById(R.id.onoff);
        spinner1 = findViewById(R.id.spinner1);
        spinner1.setAdapter(new AFP_MySpinnerAdapter(this, Songs));
        // Starts the spinner on the choice kept in AFP_Utils.positions.
        spinner1.setSelection(AFP_Utils.positions);
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // pos and AFP_Utils.positions are kept equal: the first drives which sound plays,
                // the second restores the spinner next time.
                pos = position;
                AFP_Utils.positions = pos;

                // Each branch toasts "select_" plus the index; choosing the third item, for
                // example, shows "select_2".
                if (position == 0) {
                    Toast.makeText(AFP_SettingNewActivity.this, "select_" + position, Toast.LENGTH_LONG).show();
                }
                if (position == 1) {
                    Toast.makeText(AFP_SettingNewActivity.this, "select_" + position, Toast.LENGTH_LONG).show();
                }
                if (position == 2) {
                    Toast.makeText(AFP_SettingNewActivity.this, "select_" + position, Toast.LENGTH_LONG).show();
                }
                if (position == 3) {
                    Toast.makeText(AFP_SettingNewActivity.this, "select_" + position, Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    //endregion


    //region Controller Methods

    class FlashlightClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Same persistence as the inline flash listener in onCreate, but without the ad.
            if (flashlight_check.isChecked()) {
                SharedPreferences.Editor ed = pref.edit();
                ed.putBoolean("flash", true);
                ed.commit();
            } else {
                SharedPreferences.Editor ed = pref.edit();
                ed.putBoolean("flash", false);
                ed.commit();
            }

        }
    }

    /**
     * Same as the inline siren listener in onCreate, minus the ad after unchecking.
     */
    class SirenClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (siren_check.isChecked()) {
                SharedPreferences.Editor ed = pref.edit();
                ed.putBoolean("siren", true);
                ed.commit();
            } else {
                SharedPreferences.Editor ed = pref.edit();
                ed.putBoolean("siren", false);
                ed.commit();
            }
        }
    }

    /**
     * Same start/stop toggle as the inline on/off listener, sharing cam, mp and isReady with it,
     * but with no ad after stopping.
     */
    class OnOffClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isReady) {
                if (pref.getBoolean("flash", true)) {
                    if (getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_CAMERA_FLASH)) {
                        try {
                            cam = Camera.open();
                            Camera.Parameters p = cam.getParameters();
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            cam.setParameters(p);
                            cam.startPreview();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(pref.getBoolean("siren", true))
                {
                    try {

                        if(pos==0)
                        {
                            mp = MediaPlayer.create(getApplicationContext(),R.raw.siren1);
                        }
                        else if(pos==1)
                        {
                            mp = MediaPlayer.create(getApplicationContext(),R.raw.ring4);
                        }
                        else if(pos==2)
                        {
                            mp = MediaPlayer.create(getApplicationContext(),R.raw.ring2);
                        }
                        else if(pos==3)
                        {
                            mp = MediaPlayer.create(getApplicationContext(),R.raw.ring3);
                        }
                        mp.setLooping(true);
                        mp.start();

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                onoff.setBackgroundResource(R.drawable.on);
                isReady = false;
            } else {
                // Releases only what the start branch left in cam and mp, then resets the button
                // image and isReady.
                if (cam != null) {
                    if (getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_CAMERA_FLASH)) {
                        try {
                            cam.stopPreview();
                            cam.release();
                            cam = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (mp != null) {
                    mp.stop();
                    mp.release();
                    mp = null;
                }
                onoff.setBackgroundResource(R.drawable.off);
                isReady = true;
            }
        }
    }

    /**
     * Closes the screen without starting AFP_ClapActivity, unlike onBackPressed.
     */
    class FinishClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // finish leads to onDestroy, so a running torch or sound is released here as well.
            finish();
        }
    }
    //endregion

}
