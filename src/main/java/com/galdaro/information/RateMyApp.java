package com.galdaro.information;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * A class that prompts the user to rate the app in the Play Store.
 */
public class RateMyApp {

    private static final int DAYS_UNTIL_PROMPT = 2;
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    /**
     * Checks to see if the application has been launched more times than allowed by the
     * constants above and opens the user a dialog which allows him to rate the app.
     *
     * @param context The activity that launches the dialog
     */
    public static void appLaunched(Context context) {
        // The dialog buttons write to this same file.
        SharedPreferences prefs = context.getSharedPreferences("apprate", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false))
            return;

        SharedPreferences.Editor editor = prefs.edit();

        // This launch is counted before the check, so the first launch stores 1.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        long date_firstLaunch = prefs.getLong("date_firstLaunch", 0);
        // 0 means no first-launch time was ever stored; once set, it is never reset, not even by
        // "later".
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstLaunch", date_firstLaunch);
        }

        // Wait at least n days and n launches before prompting
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // This is int arithmetic: 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms. Any value above 24
            // days would overflow int before being added to the long.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateAppDialog(context, editor);
            }
        }

        // show() does not block, so this runs before any button is pressed; the buttons later
        // write through the same editor with commit().
        editor.apply();
    }

    /**
     * Shows an {@link AlertDialog} that asks the user if he wants to rate the app and gives him
     * the option to open the app page on Play Store or does it later.
     *
     * @param context the activity calling this method
     * @param editor the editor that will be used to remember user anwser
     */
    private static void showRateAppDialog(Context context, final SharedPreferences.Editor editor) {

        String appName = context.getString(R.string.app_name);
        String msg = context.getString(R.string.rate_app_message, appName);
        String title = context.getString(R.string.rate_app_title);
        String yesButton = context.getString(R.string.rate_app_yes);
        String laterButton = context.getString(R.string.rate_app_later);

        // Ask if the user wants to rate
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rate the app and save the "don't ask again" option
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No app store on this device: the dialog just closes.
                        }

                            // Only "yes" stops future prompts. Closing the dialog without pressing
                            // a button changes nothing, so it appears again on the next launch.
                            if (editor != null) {
                                editor.putBoolean("dontshowagain", true);
                                editor.commit();
                        }
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(laterButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (editor != null) {
                            // Resets the count but keeps the first-launch time, so the prompt
                            // returns after three more launches.
                            editor.putLong("launch_count", 0);
                            editor.commit();
                        }
                        dialog.dismiss();
                    }
                }).create().show();
    }
}
