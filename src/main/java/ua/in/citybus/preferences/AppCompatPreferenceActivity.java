package ua.in.citybus.preferences;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Forwards content, menu, title and lifecycle calls to one delegate so PreferenceActivity can
 * expose getSupportActionBar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private androidx.appcompat.app.p delegate;

    private androidx.appcompat.app.p getDelegate() {
        // Created on first use and reused for the activity's lifetime.
        if (delegate == null)
            delegate = androidx.appcompat.app.p.a(this, null);
        return delegate;
    }

    public androidx.appcompat.app.a_2 getSupportActionBar() {
        return getDelegate().e();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().d();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().g();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls run before super.onCreate.
        getDelegate().f();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The superclass tears down first; the delegate is released afterwards.
        super.onDestroy();
        getDelegate().h();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().i();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().k();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    /**
     * Every setContentView variant goes to the delegate instead of PreferenceActivity's own
     * implementation.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().c(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }
}
