/*
 * Base for the app's screens. onCreate sets the subclass's layout and then, when the toolbar is
 * enabled, makes the toolbar the action bar, with an up arrow as isParentReachable() decides.
 * onPostCreate then reads the toolbar's colour and hands it to onToolbarSwatchReady. The abstract
 * methods are the subclass's answers to these steps and to analytics, and NavigationHelper decides
 * whether a parent is reachable from getParentClassNamesArray().
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base screen: sets the subclass's layout and, when the subclass enables it, the layout's toolbar
 * (R.id.toolbar) as the action bar, with up navigation when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds whether a screen has a parent to go up to.
     */
    public static class NavigationHelper {

        /**
         * The first entry of the screen's class list is the top screen: every other screen can go
         * up to it. The activity is an AndromoActivity; navigationStyle names the top bar's style.
         */
        public boolean isParentReachable(Activity activity, String navigationStyle) {
            // The cast needs an AndromoActivity; any other Activity throws ClassCastException.
            // With a first entry Audio295632, only the class
            // com.prirovio.mustafaraadalazzawiquranaudio.Audio295632 counts as the top screen and
            // gets false; an empty list also gives false.
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            return classNames.length > 0
                    && !activity.getClass().getName().equals(activity.getPackageName() + "." + classNames[0]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up, or findViewById(R.id.toolbar)
        // finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // getSupportActionBar() wraps the toolbar just set, so it is non-null here; the
            // subclass's own isParentReachable() decides the up arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Hands the toolbar's colours to the subclass once its onCreate has built the whole layout:
     * the toolbar's background colour (-1 when it has none) and -1 for the text, which the
     * subclass takes from the toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // By onPostCreate the subclass's onCreate has finished, so its own changes to the
            // toolbar's background are seen. Only a plain ColorDrawable yields a colour; a
            // gradient, an image or no background gives -1.
            Drawable background = findViewById(R.id.toolbar).getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * The screens' class names, relative to the package; the first one is the top screen.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when the screen colours its window itself.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True when the layout's toolbar is the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * True for a screen that shows one item's details.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True when up navigation to a parent screen is shown.
     */
    protected abstract boolean isParentReachable();

    /**
     * Called once the toolbar's colours are known; -1 means none (the text colour then comes
     * from the theme).
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /**
     * The screen's title for analytics.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * The screen's kind for analytics.
     */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Shows the given title in the toolbar.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Hook for loading ads after the screen is up; the base has no ad work of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends the subclass's onCreateOptionsMenu(Menu) once it has filled the menu: true shows the
     * menu, unless hideMenu is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // The menu shows only when the default Activity handling agrees and hideMenu is false, so
        // hideMenu true hides it whatever the subclass added.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }
}
