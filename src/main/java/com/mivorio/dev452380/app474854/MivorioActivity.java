/*
 * Gives every playlist screen the same start-up. onCreate sets the content through the
 * setContentView() hook, then sets up the support action bar and posts onDelayedAdLoad to run
 * later. onPostCreate runs after the subclass's own onCreate and passes the theme's primary colour
 * to onToolbarSwatchReady. Subclasses name candidate parent classes. The first of those that loads
 * decides both whether the Up arrow shows and which screen Up opens.
 */
package com.mivorio.dev452380.app474854;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. It sets the content view through the setContentView() hook,
 * sets up the action bar, hands the toolbar colours to onToolbarSwatchReady once the subclass
 * has built its views, and takes Up to the first parent class that exists.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen to go Up to.
     */
    public static class ParentHelper {
        /**
         * The style argument names the look the parent is shown in; only "material" is used, so
         * it does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            // Any activity outside this hierarchy counts as unreachable, because only a
            // MivorioActivity can name parent classes.
            return (activity instanceof MivorioActivity)
                    && ((MivorioActivity) activity).findParentClass() != null;
        }
    }

    /**
     * The names are tried in array order. A null array, or one where no name loads, means no Up
     * arrow and no Up navigation.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract void setContentView();

    /**
     * This looks the class up again on every call, and onCreate uses the answer to decide whether
     * the Up arrow shows.
     */
    protected boolean isParentReachable() {
        return findParentClass() != null;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called after onCreate with the toolbar's background colour and -1 for the content colour,
     * which tells the subclass to take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
    }

    protected String getActivityTypeForAnalytics() {
        // Uses the simple name of the runtime subclass, so each screen reports its own type
        // without overriding this.
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of failing.
        return String.valueOf(getTitle());
    }

    /**
     * Called once the window is up, so ads load after the screen itself.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs before the bar is fetched, so the bar matches the content just set. A
        // theme with no action bar gives null, and the bar setup is skipped.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
        // post defers the call until the current main-thread work is done, so it runs after
        // onCreate returns. The isFinishing check skips ads for a screen that has called finish()
        // in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // This runs after the subclass's onCreate, so the views it colours exist.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * The base screen adds no menu items of its own, so the flag changes nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP removes any screens above an existing parent, and SINGLE_TOP lets that
                // instance take the intent instead of being recreated. Finishing this screen then
                // leaves the parent on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Other items, and Up when no parent class loads, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private Class<?> findParentClass() {
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    // The first name that loads wins, so a later name is reached only when every
                    // earlier one is missing.
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // The next name is tried.
                }
            }
        }
        return null;
    }
}
