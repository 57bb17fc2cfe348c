/*
 * Runs in a fixed order: onCreate initializes CachePreferences and then has the subclass set its
 * layout, and onPostCreate calls afterCreate, which sets the control colors and attaches ads only
 * when the subclass allows them. The options menu and its selection handler share
 * getActivityClasses, turning an item's position in that array into the screen class that is
 * started within the app's package.
 */
package com.mivorio.dev746621.app1059582;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the layout, the title and the ads, and lists the app's screens
 * (R.array.activity_000_classes) in the options menu so that the user can move between them.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final int SCREEN_GROUP = R.id.screen_navigation;

    /**
     * Simple class names inside the app's package. Menu item ids are derived from their positions,
     * so the order must stay the same between building the menu and handling a selection.
     */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    protected abstract String getActivityTypeName();

    protected abstract boolean shouldShowAds();

    protected abstract void setContentLayout();

    public void attachAds() {
    }

    protected void onControlColorsChanged(int listBackgroundColor, int foregroundColor) {
    }

    public void afterCreate() {
        onControlColorsChanged(Color.WHITE, Color.WHITE);
        if (shouldShowAds()) {
            attachAds();
        }
    }

    protected final void setActivityTitle(@StringRes int resId) {
        setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentLayout, so the subclass's layout code runs after
        // CachePreferences is set up.
        CachePreferences.init(this);
        setContentLayout();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        afterCreate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateCommonOptionsMenu(getMenuInflater(), menu);
    }

    /** Adds one item per screen of the app, the current one checked. */
    protected boolean onCreateCommonOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] screens = getActivityClasses();
        String current = getClass().getName();
        for (int i = 0; i < screens.length; i++) {
            // Looks up a string resource named after the class plus "_activity_title".
            // getIdentifier returns 0 when there is none, and the bare class name then becomes the
            // item's title.
            int title = getResources().getIdentifier(screens[i] + "_activity_title", "string", getPackageName());
            MenuItem item = menu.add(SCREEN_GROUP, Menu.FIRST + i, Menu.CATEGORY_SECONDARY + i,
                    title != 0 ? getString(title) : screens[i]);
            // getClass().getName() is fully qualified, so the package is prefixed to the simple
            // name before comparing.
            item.setCheckable(true).setChecked(current.equals(getPackageName() + "." + screens[i]));
        }
        // Exclusive checking lets only one screen item appear checked.
        menu.setGroupCheckable(SCREEN_GROUP, true, true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == SCREEN_GROUP) {
            // Reverses the id given in onCreateCommonOptionsMenu: an item with id Menu.FIRST + 2
            // opens screens[2].
            String screen = getActivityClasses()[item.getItemId() - Menu.FIRST];
            startActivity(new Intent().setClassName(this, getPackageName() + "." + screen));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Decides whether an ad network may show ads here; no network is configured. */
    public static class AdPolicy {
        public boolean isAllowed(Context context, String network) {
            return false;
        }
    }
}
