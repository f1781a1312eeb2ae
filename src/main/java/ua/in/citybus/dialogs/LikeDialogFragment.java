/*
 * Asks the user to rate the app, with a rate button and a later button. Rate opens the store
 * listing. Each dismissal, whichever way it happens, hands the configured period to
 * Prefs.scheduleLikeDialog.
 */
package ua.in.citybus.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.sumy.R;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.Prefs;

/**
 * Asks for a store rating. However it closes, the next asking is scheduled one configured
 * period later.
 */
public class LikeDialogFragment extends BaseDialogFragment {

    private void openStorePage() {
        String packageName = requireContext().getPackageName();
        try {
            // Opens the store app by its market scheme first.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // With no store app, the same listing opens in a browser.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.like_title)
                .setMessage(R.string.like_message)
                .setPositiveButton(R.string.like_rate, (dialog, which) -> openStorePage())
                .setNegativeButton(R.string.like_later, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // onDismiss runs for rate, later, back and an outside tap alike, so every path reschedules
        // the prompt.
        Prefs.scheduleLikeDialog(AppConfig.getLikeDialogShowPeriodMillis());
        super.onDismiss(dialog);
    }
}
