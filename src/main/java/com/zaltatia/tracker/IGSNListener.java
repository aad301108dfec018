package com.zaltatia.tracker;

/**
 * Handed in by the SDK's caller through GSNTracker.setListener; hears each referrer the SDK is given.
 */
public interface IGSNListener {
    /**
     * Gets the raw referrer text, such as utm_source=a. Empty and null referrers never reach it.
     */
    void onInstallReferrer(String referrerURL);
}
