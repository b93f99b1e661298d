/*
 * Window-insets listener that hands each view and its insets to SideMenuRoot.A; it keeps no state,
 * so both constructors behave alike.
 */
package app.sidemenu.insets;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.reactnativenavigation.views.sidemenu.SideMenuRoot;

public final class SideMenuInsetsListener implements OnApplyWindowInsetsListener {
    public SideMenuInsetsListener() {}

    // passes the insets on unchanged
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        // Any value A returns is discarded, and the result below is always the argument object
        // itself, never a new WindowInsetsCompat.
        SideMenuRoot.A(view, windowInsetsCompat);
        return windowInsetsCompat;
    }

    // the argument is ignored
    public SideMenuInsetsListener(int unused) {}
}
