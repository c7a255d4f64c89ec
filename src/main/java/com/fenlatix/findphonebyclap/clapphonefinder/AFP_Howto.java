/*
 * Shows the how-to screen with a banner ad and loads an interstitial; back starts AFP_ClapActivity
 * afresh and finishes this screen, since the clap screen finished itself when it opened this one.
 */
package com.fenlatix.findphonebyclap.clapphonefinder;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AFP_Howto extends AppCompatActivity {
    InterstitialAd entryInterstitialAd;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.afp_act_howto);

        entryInterstitialAd = new InterstitialAd(AFP_Howto.this);
        entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        entryInterstitialAd.loadAd(adRequest);

        AdView banAdView = findViewById(R.id.adView);
        AdRequest bannerAdRequest = new AdRequest.Builder().build();
        banAdView.loadAd(bannerAdRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // A new instance is needed because AFP_ClapActivity called finish before opening this
        // screen, so it is not on the back stack.
        Intent in = new Intent(this, AFP_ClapActivity.class);
        startActivity(in);
        finish();
    }
}
