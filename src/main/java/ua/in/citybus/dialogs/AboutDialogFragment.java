/*
 * Builds a plain alert with the launcher icon, the app name, the installed version and an about
 * text. The single OK button closes it, with no listener of its own.
 */
package ua.in.citybus.dialogs;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import ua.in.citybus.sumy.R;

/**
 * The app's name, version and what it does.
 */
public class AboutDialogFragment extends BaseDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String version;
        try {
            version = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // With no package info the version reads empty and the message is still built.
            version = "";
        }
        return new AlertDialog.Builder(requireContext())
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.about_version, version) + "\n\n" + getString(R.string.about_text))
                .setPositiveButton(R.string.dialog_button_ok, null)
                .create();
    }
}
