/*
 * Stand-in for reflow-animator's text colour source (the library is served by no registry): what
 * a text reflow animation reads a TextView's colour through.
 */
package com.shazam.android.widget.text.reflow;

import android.widget.TextView;

public interface TextColorGetter {
    int getTextColor(TextView textView);
}
