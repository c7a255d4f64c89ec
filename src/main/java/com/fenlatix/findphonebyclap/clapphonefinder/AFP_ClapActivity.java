/*
 * Sets up the clap screen: it loads an interstitial and a banner ad, wires the settings and how-to
 * buttons, starts AFP_SoundAndShakeActivity as a service and prepares a looping MediaPlayer for
 * the tone picked in AFP_SettingNewActivity.pos. On Android M and later it shows a permission
 * dialog when camera or microphone access is missing. The settings and how-to buttons open their
 * screen and finish this one. Back shows the interstitial if it has loaded, and onDestroy releases
 * the player made in onCreate.
 */
package com.fenlatix.findphonebyclap.clapphonefinder;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AFP_ClapActivity extends AppCompatActivity {
    public Button serviceonoff;
    public ImageButton setting, howtouse;
    SharedPreferences pref;
    public ImageView iv_back;
    public Button onoff;
    Camera camera;

    MediaPlayer mediaPlayer;
    SharedPreferences appPreferences;
    InterstitialAd entryInterstitialAd;
    Boolean isReady = true;
    boolean isAppInstalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.afp_activity_clap);

        // Load Interstitial Ad
        entryInterstitialAd = new InterstitialAd(AFP_ClapActivity.this);
        // The ad unit id comes from a string resource; the interstitial is only shown later, from
        // onBackPressed, and only if loading has finished by then.
        entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        entryInterstitialAd.loadAd(adRequest);

        AdView banAdView = findViewById(R.id.adView);
        AdRequest bannerAdRequest = new AdRequest.Builder().build();
        banAdView.loadAd(bannerAdRequest);

        // Runs after setContentView so that findViewById can resolve the buttons from the inflated
        // layout.
        bind();
        startService(new Intent(this, AFP_SoundAndShakeActivity.class));
        appPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Tone index 0 to 3 selects a raw resource, for example pos 1 gives ring4 and pos 2 gives
        // ring2.
        if (AFP_SettingNewActivity.pos == 0) {
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.siren1);
        } else if (AFP_SettingNewActivity.pos == 1) {
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.ring4);
        } else if (AFP_SettingNewActivity.pos == 2) {
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.ring2);
        } else if (AFP_SettingNewActivity.pos == 3) {
            mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.ring3);
        }
        // Looping makes the tone repeat from the start each time it ends, until the player is
        // stopped.
        mediaPlayer.setLooping(true);
        AFP_SoundAndShakeActivity.isInstanceCreated();
        // Runtime permission checks exist only from API 23; on older versions the manifest grants
        // apply and no dialog is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                // Either missing permission is enough to show the dialog, and the dialog then asks
                // for both together.
                permissionDialog();
            }
        }
    }

    public void permissionDialog() {
        final Dialog dialog = new Dialog(AFP_ClapActivity.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.setContentView(R.layout.afp_premissiondialog);
        dialog.setTitle(getResources().getString(R.string.permission));

        // Not cancelable, so back or an outside tap cannot close it; the OK button is the only way
        // out.
        dialog.setCancelable(false);

        Button ok = dialog.findViewById(R.id.ok);
        // if button is clicked, request the permissions and close the custom dialog
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 100 identifies this request in the permission result callback; the
                // dialog is dismissed right after asking.
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 100);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void bind() {
        serviceonoff = findViewById(R.id.serviceonoff);

        setting = findViewById(R.id.setting);
        // The same default preferences that onCreate later stores in appPreferences.
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        howtouse = findViewById(R.id.howtouse);

        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingcall();
            }
        });
        howtouse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(AFP_ClapActivity.this, AFP_Howto.class);
                startActivity(in);
                // Finishing removes the clap screen from the back stack; AFP_Howto restarts it
                // when back is pressed there.
                finish();


            }
        });

    }

    private void settingcall() {
        Intent in = new Intent(this, AFP_SettingNewActivity.class);

        startActivity(in);
        // The clap screen is finished, so leaving settings does not return here through the back
        // stack.
        finish();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; the interstitial is then shown over whatever comes
        // next, and only when it has loaded.
        super.onBackPressed();
        if (entryInterstitialAd.isLoaded()) {
            entryInterstitialAd.show();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.release();
    }

    /**
     * Dialog button listener that does nothing when pressed.
     */
    class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    }

}
