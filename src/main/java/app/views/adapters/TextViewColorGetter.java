/*
 * TextColorGetter that returns the TextView's colour as TextViewUtils.getTextColor gives it; it keeps no state,
 * so both constructors behave alike.
 */
package app.views.adapters;

import android.widget.TextView;

import com.reactnativenavigation.utils.TextViewUtils;
import com.shazam.android.widget.text.reflow.TextColorGetter;

public final class TextViewColorGetter implements TextColorGetter {
    public TextViewColorGetter() {}

    @Override
    public final int getTextColor(TextView textView) {
        return TextViewUtils.getTextColor(textView);
    }

    // the argument is ignored
    public TextViewColorGetter(int unused) {}
}
