package com.drarelia.analyticssdk.player;

/**
 * Gives PlayerTracker the meta of the video playing now; asked on every event.
 */
public interface MetadataProvider {
    PlayerVideoMeta getMetadata();
}
