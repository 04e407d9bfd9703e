package com.briritro.framecapture;

/**
 * A task handed to a dialog; run receives the chosen position, or null where there is no choice.
 */
public abstract class FCRunnable {
    public abstract void run(Object o);
}
