/*
 * Window-insets listener of the side menu root, which takes the insets as they come: it passes
 * them on unchanged; it keeps no state, so both constructors behave alike.
 */
package app.sidemenu.insets;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;


public final class SideMenuInsetsListener implements OnApplyWindowInsetsListener {
    public SideMenuInsetsListener() {}

    // passes the insets on unchanged
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // The result is always the argument object itself, never a new WindowInsetsCompat.
        return insets;
    }

    // the argument is ignored
    public SideMenuInsetsListener(int unused) {}
}
