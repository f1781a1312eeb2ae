/*
 * Hosts the favourites dialog: a ViewPager with a routes page and a stops page under icon tabs,
 * plus Close and Save buttons. The last selected tab index is read from Prefs to open on the same
 * page, and PagerVisibilityListener writes it back whenever the page changes. The Save button is
 * shown only on the routes tab; pressing it closes this dialog and asks MainActivity to show the
 * save dialog for the current selection.
 */
package ua.in.citybus.d;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ua.in.citybus.MainActivity;
import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.sumy.R;

/**
 * Only to contain page fragments for favourites
 */
public class FavouritesDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    @Override
    public void onClick(View v) {

        // Button2 is Close. Every other click reaching here comes from the Save button, because
        // the apply button is hidden and has no listener.
        if (v.getId() == android.R.id.button2) {
            dismiss();
        } else {
            dismissAllowingStateLoss(); // hide this dialog
            MainActivity main = (MainActivity) getActivity();
            // The save dialog is opened only while the activity is present and not finishing, so a
            // late click during teardown does nothing more than close this dialog.
            if (main != null && !main.isFinishing()) {
                main.showFavouritesSaveDialog(null);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_with_pager_wrap_content, container, false);
        // The stored index picks the opening tab and, on the line below it, decides the Save
        // button's first visibility before any page change has fired.
        int index = Prefs.getLatestFavTypeIndex();

        Button btnSave = v.findViewById(android.R.id.button3);
        btnSave.setOnClickListener(this);
        btnSave.setVisibility(index == 0 ? View.VISIBLE : View.GONE); // save is available only for Routes tab
        btnSave.setText(R.string.fav_save_current);

        View btnClose = v.findViewById(android.R.id.button2);
        btnClose.setOnClickListener(this);

        View btnApply = v.findViewById(android.R.id.button1); // not in use
        btnApply.setVisibility(View.GONE);

        ViewPager pager = v.findViewById(R.id.dialog_pager);
        FavouritesPagerAdapter adapter = new FavouritesPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // Out-of-range stored indexes fall back to the first page. For example, with two pages a
        // stored 2 opens page 0, while a stored 1 opens the stops page.
        pager.setCurrentItem(index >= adapter.getCount() ? 0 : index);
        // A limit of 2 keeps both pages alive while switching tabs, so neither page rebuilds its
        // list when swiped back into view.
        pager.setOffscreenPageLimit(2);
        pager.addOnPageChangeListener(new PagerVisibilityListener(this, btnSave));

        TabLayout tabs = v.findViewById(R.id.dialog_tabs);
        // The tabs take their titles from the pager adapter, which supplies icon-only titles.
        tabs.setupWithViewPager(pager);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return v;
    }

}
