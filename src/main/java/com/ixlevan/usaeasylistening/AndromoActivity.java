package com.ixlevan.usaeasylistening;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens: sets the screen's layout through {@link #setContentView()}, wires
 * the toolbar with its title and the Up button to the parent screen, and calls
 * {@link #onDelayedAdLoad()} once the content exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** The toolbar's colour is known once the screen has built its content. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue color = new TypedValue();
        if (isToolbarEnabled() && getTheme().resolveAttribute(R.attr.colorPrimary, color, true)) {
            onToolbarSwatchReady(color.data, -1);
        }
    }

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /**
     * Called with the toolbar's colour and the body text colour once they are known; -1 for none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** @return the class names of the parent screens, the first one is the Up target */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /** Called once, on the UI thread, after the content view exists; the place to load ads. */
    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaults) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isParentReachable()) {
                Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent can be started. */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * @return true when the parent named by the screen exists, is declared in the manifest and
         * is not the screen itself
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0 || parents[0].equals(activity.getClass().getName())) {
                return false;
            }
            try {
                Class.forName(parents[0]);
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
                return true;
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
