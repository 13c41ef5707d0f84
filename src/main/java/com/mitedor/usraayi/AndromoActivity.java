package com.mitedor.usraayi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays out the screen's view, makes its Toolbar the action bar
 * and offers the up arrow where a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen has a parent to go up to: another screen named in its parent class
     * names. The style names the look of the up arrow; the material one is the only one drawn.
     */
    public static class ParentChecker
    {
        /**
         * The style does not change the answer; any screen whose parent class loads counts as
         * reachable.
         */
        public boolean isReachable(Activity activity, String style)
        {
            return getParentClass(activity) != null;
        }

        static Class<?> getParentClass(Activity activity)
        {
            if (!(activity instanceof AndromoActivity))
                return null;
            // The first listed name that loads as a class and is not this screen's own class is
            // the parent. Later names are not tried.
            for (final String name : ((AndromoActivity) activity).getParentClassNamesArray())
            {
                // Names are relative to the app's package name, so "Main" becomes
                // "<package>.Main".
                final String className = activity.getPackageName() + "." + name;
                // Skipped so that up never points back to this same screen.
                if (className.equals(activity.getClass().getName()))
                    continue;
                try
                {
                    return Class.forName(className);
                }
                catch (ClassNotFoundException e)
                {
                    // Not a screen of this app
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout has to be in place before the toolbar is looked up, or findViewById finds
        // nothing.
        setContentView();

        if (isToolbarEnabled())
        {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
            // With no toolbar in the layout, the window's own action bar, if there is one, still
            // gets the up arrow.
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The swatch is the toolbar's colour. It is handed on once the screen's own onCreate has
     * laid out its views; -1 for the tint asks the screen to take it from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled())
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * Falls back to the window title when there is no action bar, as when the toolbar is disabled.
     */
    protected void setToolbarTitle(int titleResId)
    {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleResId);
        else
            setTitle(titleResId);
    }

    // The screen inflates its own items and places its own share item, so it passes addShareIcon false
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addShareIcon)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable())
        {
            final Intent intent = new Intent(this, ParentChecker.getParentClass(this));
            // CLEAR_TOP brings back the parent already on the back stack and drops the screens
            // above it, instead of stacking a new copy. This screen is finished in either case.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Ads load after the screen shows; the ad service is a stand-in here
    public void onDelayedAdLoad()
    {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int tintType, int tintColor);
}
