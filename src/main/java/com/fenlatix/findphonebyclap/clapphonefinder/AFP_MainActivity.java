/*
 * Entry screen: it loads an interstitial and a banner ad, and its start button opens
 * AFP_ClapActivity and then shows the interstitial if loaded. Back closes the whole task with
 * finishAffinity. The helpers for the stored "gm" token and the hour count work on private fields
 * and are not called from onCreate.
 */
package com.fenlatix.findphonebyclap.clapphonefinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AFP_MainActivity extends AppCompatActivity {

    ImageButton startButton;
    GridView app_list;
    private static final String TAG = "MainActivity";
    private boolean dataAvailable = false;
    private long diffMills = 0;
    LinearLayout bannerLayout;
    private int totalHours = 0;
    boolean doubleBackToExitPressedOnce = false;
    private boolean isAlreadyCall = false;
    private LinearLayout banner_new, banner_layout, seemoreapp;
    private LinearLayout adViewLayout;
    private static final int MY_REQUEST_CODE = 3;
    private static final int MY_REQUEST_CODE2 = 2;
    private SharedPreferences.Editor editor;
    private SharedPreferences storePreferences;
    private String storeToken;
    private int storeState;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Static, so one list is shared by all instances and stays alive as long as the class is
     * loaded.
     */
    public static ArrayList<String> mResults = new ArrayList<>();
    LinearLayout nativeAdContainer;
    public ImageView start, more;
    InterstitialAd entryInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.afp_activity_main);
        entryInterstitialAd = new InterstitialAd(AFP_MainActivity.this);
        entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));

        AdRequest adRequest = new AdRequest.Builder().build();
        entryInterstitialAd.loadAd(adRequest);

        AdView banAdView = findViewById(R.id.adView);
        AdRequest bannerAdRequest = new AdRequest.Builder().build();
        banAdView.loadAd(bannerAdRequest);

        startButton = findViewById(R.id.start);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AFP_MainActivity.this, AFP_ClapActivity.class);
                // The clap screen starts first and the ad, when loaded, appears above it; this
                // screen stays on the back stack underneath.
                startActivity(i);
                if (entryInterstitialAd.isLoaded()) {
                    entryInterstitialAd.show();
                }
            }
        });

    }

    /**
     * Reads "gm" from preferences named after the package; when storeState is 0 and the value is
     * empty, it writes "0" and rereads, so storeToken ends up as "0".
     */
    private void setStoreToken(String token) {
        storePreferences = this.getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        storeToken = storePreferences.getString("gm", "");
        if (storeState == 0) {
            if (storeToken.equals("")) {
                SharedPreferences.Editor editor = storePreferences.edit();
                editor.putString("gm", "0");
                // commit writes synchronously, so the reread on the next line already sees "0".
                editor.commit();

                storeToken = storePreferences.getString("gm", "");
            }
        }

    }

    private void share() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void bindView() {
    }

    private void setAppInList() {
        Calendar calendar = Calendar.getInstance();
        // The pattern gives day-month-year with 24-hour time.
        SimpleDateFormat simpledateformat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String date = simpledateformat.format(calendar.getTime());

        try {

            // Integer division by 3,600,000 ms truncates, so 5,400,000 ms gives 1 hour and
            // 7,200,000 ms gives 2.
            totalHours = (int) (diffMills / (60 * 60 * 1000));

        } catch (Exception e) {
            e.printStackTrace();
            totalHours = 0;
        }
        if (totalHours >= 0) {

        } else {

        }
    }

    @Override
    public void onBackPressed() {
        // Finishes this activity and every activity below it with the same affinity in the task,
        // instead of just going back one screen.
        finishAffinity();
    }

    private void startcall() {
        startActivity(new Intent(this, AFP_ClapActivity.class));
    }

    public static void main(String[] args) {

    }

}
