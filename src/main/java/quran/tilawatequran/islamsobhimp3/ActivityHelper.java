package quran.tilawatequran.islamsobhimp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Names of the app and of its list screens, which R.array.activity_000_classes lists by class name.
 */
public class ActivityHelper {

    /** The screen's index among the list screens, or -1. */
    public static int getThemeIndex(Context context) {
        return getActivityIndex(context, context.getClass().getName());
    }

    /** The app's name, which the screens share under; the index does not change it. */
    public static String getThemeTitle(Context context, int themeIndex) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The index of a list screen's class name, or -1. */
    public static int getActivityIndex(Context context, String className) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /** The label of the list screen at the index (the app's name if it has none). */
    public static String getActivityName(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getActivityInfo(new ComponentName(context, classNames[index]), 0)
                    .loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
