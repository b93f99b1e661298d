/*
 * TextColorGetter that returns the int TextViewUtils.a gives for the TextView; it keeps no state,
 * so both constructors behave alike.
 */
package app.views.adapters;

import android.widget.TextView;

import com.reactnativenavigation.utils.TextViewUtils;
import com.shazam.android.widget.text.reflow.TextColorGetter;

public final class TextViewColorGetter implements TextColorGetter {
    public TextViewColorGetter() {}

    @Override
    public final int a(TextView textView) {
        return TextViewUtils.a(textView);
    }

    // the argument is ignored
    public TextViewColorGetter(int unused) {}
}
