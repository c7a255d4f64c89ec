/*
 * Checks the launcher screen: it shows a banner and a start button, start opens the clap screen,
 * and back finishes the screen.
 */
package com.fenlatix.findphonebyclap.clapphonefinder;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.AdView;

import org.junit.Test;

public class StartScreenTest extends AppTest {

    @Test
    public void launcherShowsBannerAndStartButton() {
        AFP_MainActivity main = launch();
        assertTrue(main.findViewById(R.id.adView) instanceof AdView);
        assertTrue(main.findViewById(R.id.adView).isShown());
        assertTrue(main.startButton.isShown());
    }

    @Test
    public void startOpensClapScreenAndBackLeavesTheApp() {
        AFP_MainActivity main = launch();
        main.startButton.performClick();
        next(AFP_ClapActivity.class);
        // The start screen stays in place after opening the clap screen, and back finishes it.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
