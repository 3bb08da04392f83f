/*
 * Runs onSingleRun on the first call to run and ignores later calls. The flag is set only after
 * onSingleRun returns normally, so if it throws, a later run calls it again.
 */
package com.talvaren.client.util;

public abstract class OneShotRunnable implements Runnable {
    private boolean hasRun;
    public final synchronized void run() {
        if(!hasRun()) {
            onSingleRun();
            synchronized(this) {
                hasRun = true;
            }
        }
    }
    /** Returns true if this instance has been run! */
    public final boolean hasRun() {
        synchronized(this) {
            return hasRun;
        }
    }
    protected abstract void onSingleRun();

}
