/*
 * Gives loading dialogs and views a common integer id accessor.
 */
package com.evsavel.ext.loading.base;

public interface BaseWeakRef {
    public int  getRefId();
    public void setRefId(int id);
}
