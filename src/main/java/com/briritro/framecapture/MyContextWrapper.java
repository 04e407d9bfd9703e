/*
 * Wraps a Context in a ContextWrapper that overrides nothing, so every call goes through to the
 * base.
 */
package com.briritro.framecapture;

import android.content.Context;
import android.content.ContextWrapper;

public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    public static Context wrap(Context base) {
        return new MyContextWrapper(base);
    }
}
