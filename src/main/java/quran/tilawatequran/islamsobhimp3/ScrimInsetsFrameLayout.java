/*
 * FrameLayout that paints a drawable over the strips covered by system windows along its edges.
 * fitSystemWindows stores the insets and turns drawing on only when a drawable is set; draw then
 * paints the top, bottom, left and right strips over the children. The drawable comes from the
 * insetForeground attribute and gets this view as its callback only while the view is attached.
 */
package quran.tilawatequran.islamsobhimp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout
        extends FrameLayout {
    public interface InsetsCallback {
    }

    private InsetsCallback mInsetsCallback;

    /**
     * Null when the insetForeground attribute is absent, and then nothing is painted.
     */
    private Drawable mScrimDrawable;
    /**
     * Null until the first fitSystemWindows call; draw skips the scrim while it is null.
     */
    private Rect mInsets;
    /**
     * Reused for each strip's bounds, so draw allocates no Rect.
     */
    private Rect mTempRect = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        mScrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        a.recycle();
        // Drawing stays off until insets arrive; fitSystemWindows turns it on if a drawable
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (mInsets != null && mScrimDrawable != null) {
            int saveCount = canvas.save();
            // Offsetting by the scroll keeps the strips on the visible edges while the content is
            // scrolled.
            canvas.translate(getScrollX(), getScrollY());

            //draw top scrim
            mTempRect.set(0, 0, width, mInsets.top);
            mScrimDrawable.setBounds(mTempRect);
            mScrimDrawable.draw(canvas);

            //draw bottom scrim
            mTempRect.set(0, height - mInsets.bottom, width, height);
            mScrimDrawable.setBounds(mTempRect);
            mScrimDrawable.draw(canvas);

            //draw left scrim
            mTempRect.set(0, mInsets.top, mInsets.left, height - mInsets.bottom);
            mScrimDrawable.setBounds(mTempRect);
            mScrimDrawable.draw(canvas);

            //draw right scrim
            mTempRect.set(width - mInsets.right, mInsets.top, width, height - mInsets.bottom);
            mScrimDrawable.setBounds(mTempRect);
            mScrimDrawable.draw(canvas);

            // Undoes the translate and any other canvas changes made since the save.
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps a copy rather than the Rect that was passed in.
        mInsets = new Rect(insets);
        setWillNotDraw(mScrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as applied here, so they are not passed further down the
        // hierarchy.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mScrimDrawable != null) {
            // The callback lets the drawable request redraws of this view; it is cleared on detach
            // so the drawable stops referring to the view.
            mScrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mScrimDrawable != null) {
            mScrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetCallback) {
        mInsetsCallback = insetCallback;
    }
}
