package quran.tilawatequran.islamsobhimp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Tells whether the download cache can be used now.
 */
public class StorageChecker {
    /**
     * The application context, handed on by AudioCacheService when it is created.
     */
    static Context context;

    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True while a network connection is up, so downloads may start.
     */
    public static boolean isNetworkReady() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
