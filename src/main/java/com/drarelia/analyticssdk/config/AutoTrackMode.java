package com.drarelia.analyticssdk.config;

/**
 * What AnalyticsSdk observes on its own once init has finished. App lifecycle and network changes
 * are observed in every mode.
 */
public enum AutoTrackMode {
    /** Activity and fragment page views, page stays and global click tracking. */
    FULL,
    /** The activity observer keeps the current page and page stays, without page views or clicks. */
    PAGE_ONLY,
    /** Only app lifecycle and network changes. */
    DISABLED
}
