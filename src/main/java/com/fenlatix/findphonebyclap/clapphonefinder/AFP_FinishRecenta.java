/*
 * Exists only to end the app from any context: its static helper launches it and it closes at
 * once, so nothing stays on screen or in recents.
 */
package com.fenlatix.findphonebyclap.clapphonefinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Leaves the app: exitApplication starts this screen as a new task that clears the app's task and
 * stays out of recents, and the screen finishes at once, removing that task.
 */
public class AFP_FinishRecenta extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finishAndRemoveTask exists only from API 21 (Lollipop); older releases fall back to
        // finish, which ends this screen but leaves its task.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    public static void exitApplication(Context context) {
        Intent in = new Intent(context, AFP_FinishRecenta.class);
        // CLEAR_TASK takes effect only together with NEW_TASK, which starting from a non-activity
        // context also needs; it empties the app's existing task before this screen starts.
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(in);
    }
}
