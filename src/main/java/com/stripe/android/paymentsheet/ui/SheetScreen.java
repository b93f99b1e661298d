/*
 * Enumerates nine sheet screens; getEntries returns them as an EnumEntries list.
 */
package com.stripe.android.paymentsheet.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum SheetScreen {
    LOADING,
    SELECT_SAVED_PAYMENT_METHODS,
    ADD_ANOTHER_PAYMENT_METHOD,
    ADD_FIRST_PAYMENT_METHOD,
    EDIT_PAYMENT_METHOD,
    VERTICAL_MODE,
    FORM,
    MANAGE_SAVED_PAYMENT_METHODS,
    MANAGE_ONE_SAVED_PAYMENT_METHOD;

    /**
     * Built once when the class loads, in declaration order, so getEntries returns the same
     * instance on every call.
     */
    private static final EnumEntries<SheetScreen> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<SheetScreen> getEntries() {
        return entries;
    }
}
