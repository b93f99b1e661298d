/*
 * The look of one system bar (status or navigation bar) that an EdgeToEdgeImpl applies to a
 * window. It carries no settings yet: no caller chooses any.
 */
package com.zenvivex.yourbox.utils;

public final class SystemBarStyle {
}
