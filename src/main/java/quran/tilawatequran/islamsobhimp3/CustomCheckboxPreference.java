/*
 * A CheckBoxPreference whose bound title may wrap over several lines instead of being kept to one.
 * The constructors only pass their arguments to the base class, and the only added behaviour is in
 * onBindViewHolder.
 */
package quran.tilawatequran.islamsobhimp3;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The base binding runs first, so the single-line change below is applied after it and is
        // not overwritten by it.
        super.onBindViewHolder(holder);

        // Allow the title to wrap over several lines.
        TextView titleText = (TextView)holder.findViewById(android.R.id.title);
        // findViewById returns null when the bound layout has no title view, and then the title is
        // left unchanged.
        if (titleText != null) {
            titleText.setSingleLine(false);
        }
    }
}
