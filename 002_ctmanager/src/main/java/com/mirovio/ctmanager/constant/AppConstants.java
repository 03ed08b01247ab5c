package com.mirovio.ctmanager.constant;

/**
 * Static state only; the private constructor prevents instances.
 */
public final class AppConstants {

    /**
     * Set when the workflow service answers 503; the probe then runs a full resync once it is up.
     * It starts true, so the first probe after start syncs. Written and read from several threads.
     */
    public static volatile boolean NEED_TO_TRIGGER_SYNC_FLAG = true;

    private AppConstants() {
    }
}
