/*
 * Shows an alert whose title, message and icon come from the fragment's arguments. Each text is
 * taken from its literal string key, or else its string resource key. OK always closes the dialog.
 * An optional link button and an optional store button open their targets through openUrl, and the
 * two share the neutral and negative slots.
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

/**
 * A message with an icon: "title"/"message" texts or "resource_title"/"resource_message"
 * string ids, "resource_icon". An action button opens "button_url" under "button_name"; with
 * "play_button" (true or "true") another opens this app's store page.
 */
public class InfoDialogFragment extends BaseDialogFragment {

    private CharSequence text(Bundle args, String key, String resourceKey) {
        // A literal string wins over a resource id for the same text.
        if (args.getString(key) != null) {
            return args.getString(key);
        }
        // An absent key reads as 0, which means no resource; null then leaves that part of the
        // dialog empty.
        int resId = args.getInt(resourceKey);
        return resId != 0 ? getString(resId) : null;
    }

    private void openUrl(String url) {
        try {
            // A failure to open is swallowed, so a tap with no matching app just closes the
            // dialog.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // Nothing can open the link.
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the dialog still builds, with only the OK button.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(text(args, "title", "resource_title"))
                .setMessage(text(args, "message", "resource_message"))
                .setPositiveButton(R.string.dialog_button_ok, null);
        if (args.getInt("resource_icon") != 0) {
            builder.setIcon(args.getInt("resource_icon"));
        }

        String buttonName = args.getString("button_name");
        String buttonUrl = args.getString("button_url");
        // Read untyped because the flag may be stored as a boolean or as the string "true";
        // anything else means no store button.
        Object play = args.get("play_button");
        boolean playButton = Boolean.TRUE.equals(play) || "true".equals(play);
        // Both the name and the URL are needed; either alone adds no link button.
        boolean link = buttonName != null && buttonUrl != null;
        if (link) {
            builder.setNeutralButton(buttonName, (dialog, which) -> openUrl(buttonUrl));
        }
        if (playButton) {
            DialogInterface.OnClickListener openStore =
                    (dialog, which) -> openUrl("market://details?id=" + requireContext().getPackageName());
            // The link has taken the neutral slot, so the store button moves to the negative one.
            if (link) {
                builder.setNegativeButton(R.string.notifications_google_play_button, openStore);
            } else {
                builder.setNeutralButton(R.string.notifications_google_play_button, openStore);
            }
        }
        return builder.create();
    }
}
