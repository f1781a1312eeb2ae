/*
 * Gives a framework PreferenceActivity an AppCompat action bar and AppCompat view inflation by
 * routing content, menu, title and lifecycle calls to one AppCompatDelegate. The delegate is
 * created on first use and reused for the rest of the activity's life. The setContentView and
 * addContentView overrides go only to the delegate, so the delegate builds and owns the content
 * area. The lifecycle overrides call the framework first and then the delegate, except onCreate,
 * which reverses that order.
 */
package ua.in.citybus.preferences;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private androidx.appcompat.app.AppCompatDelegate delegate;

    /**
     * Every override goes through this getter, so whichever is called first creates the delegate,
     * with this activity and a null callback.
     */
    private androidx.appcompat.app.AppCompatDelegate getDelegate() {
        if (delegate == null)
            delegate = androidx.appcompat.app.AppCompatDelegate.create(this, null);
        return delegate;
    }

    public androidx.appcompat.app.ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory and the delegate's onCreate must run before super.onCreate, so
        // AppCompat's inflation hooks are in place before the framework inflates any views.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Passes the new title to the delegate so the support action bar shows the same title as
        // the activity.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
