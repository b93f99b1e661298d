/*
 * Declares the one operation an edge-to-edge strategy provides: styling a window's status and
 * navigation bars from two SystemBarStyle values, with a separate inversion flag for each bar.
 */
package com.zenvivex.yourbox.utils;

import android.view.View;
import android.view.Window;

import org.jetbrains.annotations.NotNull;

interface EdgeToEdgeImpl {
    void applyEdgeToEdge(
            @NotNull SystemBarStyle statusBarStyle,
            @NotNull SystemBarStyle navigationBarStyle,
            @NotNull Window window,
            @NotNull View view,
            boolean statusBarIsInverted,
            boolean navigationBarIsInverted
    );
}
