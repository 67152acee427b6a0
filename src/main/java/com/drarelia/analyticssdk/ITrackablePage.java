package com.drarelia.analyticssdk;

/**
 * What a fragment implements to name its own page; FragmentTracker then reports that key and name
 * instead of one derived from the class.
 */
public interface ITrackablePage {
    String getPageKey();

    String getPageName();
}
