/*
 * Abstract ContentProvider base holding one Boolean flag per thread in a ThreadLocal.
 */
package quran.tilawatequran.islamsobhimp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider
        extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
