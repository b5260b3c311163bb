/*
 * Abstract base for a chip that keeps the Context it was built with and makes each subclass report
 * its provider class, name, usability and type.
 */
package com.ralvalor.multichip.process;

import android.content.Context;

public abstract class SuperChipForCall {
    protected Context context;

    public SuperChipForCall(Context context) {
        this.context = context;
    }

    protected abstract Class getProviderClass();

    public abstract String getChipName();

    public abstract boolean isCanUse();

    public abstract int getChipType();
}
