package quran.tilawatequran.islamsobhimp3;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView() before it
 * returns, so a screen can look up its views right after super.onCreate, and makes R.id.toolbar
 * the action bar when the screen enables it. A detail screen shows Up, which goes back to the list
 * screen that opened it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent to go up to. The style names the navigation style and
     * does not change the answer.
     */
    public static class ParentReachChecker {
        public boolean isReachable(Context context, String style) {
            // The parent class names are the list screens; a detail screen goes up to one of them.
            // A list screen is itself a top screen.
            if (!(context instanceof AndromoActivity)) {
                return false;
            }
            AndromoActivity activity = (AndromoActivity) context;
            return activity.isDetailActivity() && activity.getParentClassNamesArray().length > 0;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The screens inflate their own menu and call this last; the result lets the menu show.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasPreferences) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The list screen that opened this one lies below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Where a screen reloads its banner; the ad stand-in has nothing to load later.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Where a screen takes colours from a toolbar image. The screens' toolbars have no image, so
     * they keep the theme colours they apply in onCreate.
     */
    protected void onToolbarSwatchReady(int swatch, int textColor) {
    }
}
