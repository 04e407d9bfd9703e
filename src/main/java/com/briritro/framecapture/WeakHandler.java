package com.briritro.framecapture;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A handler on the creating thread's looper that holds its owner weakly.
 */
public abstract class WeakHandler<T> extends Handler {

    private final WeakReference<T> mOwner;

    public WeakHandler(T owner) {
        mOwner = new WeakReference<T>(owner);
    }

    /**
     * Null once the owner is gone.
     */
    public T getOwner() {
        return mOwner.get();
    }
}
