package quran.tilawatequran.islamsobhimp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * RecyclerView LayoutManager that adjusts the number of spans so that the columns of a grid
 * approximate a reference column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    // A weak reference to the RecyclerView connected to this LayoutManager.
    protected WeakReference<RecyclerView> recyclerViewRef;

    // The number of spans.
    protected int spanCount;

    /**
     * Constructor.
     *
     * @param context the associated Context.
     * @param spanCount the number of spans.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    // Computes the number of spans to which the RecyclerView should be adjusted.
    protected final int computeSpanCount(int requestedSpanCount) {
        // The requested count comes back unchanged when the view is detached, not yet laid out, or
        // not in a wide layout.
        int computedSpanCount = requestedSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // If the RecyclerView is not attached, do nothing.
        } else if (recyclerView.getWidth() == 0) {
            // If the RecyclerView is not laid out, delay the computation until it is.
            // Add a listener that is notified when the RecyclerView is laid out.
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            // One listener is added per call while the width is 0. Each listener removes itself
            // after its first layout.
            observer.addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            computedSpanCount = requestedSpanCount;
        } else {
            // The RecyclerView is laid out. Compute the number of spans.
            Context context = recyclerView.getContext();
            if (ThemeResolver.isWideLayout(context)) {
                // Compute the number of spans whose column width best approximates the reference
                // width divided by the requested number of spans. The search covers the 9 span
                // counts starting at the requested one and stops once the difference grows.
                final int RANGE_SIZE = 9;
                int width = recyclerView.getWidth();
                // requestedSpanCount must be at least 1, or this division throws.
                int desiredWidth = ThemeResolver.getReferenceWidth(context) / requestedSpanCount;
                int minDelta = Integer.MAX_VALUE;
                int prevDelta = Integer.MAX_VALUE;
                computedSpanCount = requestedSpanCount;
                // Example: width 1800, reference 1200, requested 2 gives a desired width of 600. 2
                // spans give a delta of 300, 3 spans give 0, and 4 spans give 150, which is
                // larger, so the loop stops and the result is 3.
                for (int i = 0; i < RANGE_SIZE; ++i) {
                    int spans = requestedSpanCount + i;
                    int actualWidth = width / spans;
                    int delta = Math.abs(actualWidth - desiredWidth);
                    if (delta < minDelta) {
                        minDelta = delta;
                        computedSpanCount = spans;
                    } else if (delta > prevDelta) {
                        break;
                    }

                    prevDelta = delta;
                }
            } else {
                computedSpanCount = requestedSpanCount;
            }
        }

        return computedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // spanCount holds the requested count, so each recomputation starts from it and not from
        // the previous result.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records the requested count, from which computeSpanCount starts.
        this.spanCount = spanCount;
    }

    /**
     * Callback to update the number of the grid LayoutManager's spans.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        // The RecyclerView whose layout triggers the update.
        private RecyclerView recyclerView;

        /**
         * Constructor.
         *
         * @param recyclerView the RecyclerView connected to this LayoutManager.
         */
        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Remove the listener so that it runs only once.
            RecyclerView view = recyclerView;
            // removeOnGlobalLayoutListener only exists from JELLY_BEAN on. Older versions have
            // only the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Update the number of spans, keeping the requested count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
