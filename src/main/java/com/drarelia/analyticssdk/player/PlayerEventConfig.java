package com.drarelia.analyticssdk.player;

import com.drarelia.analyticssdk.enums.VideoEventEnum;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which video events PlayerTracker sends, whether it reports errors, and whether buffering stops
 * the play-time clock.
 */
public final class PlayerEventConfig {
    private final Set<VideoEventEnum> enabled;
    private final boolean bufferEnabled;
    private final boolean errorEnabled;

    private PlayerEventConfig(Set<VideoEventEnum> enabled, boolean bufferEnabled, boolean errorEnabled) {
        this.enabled = Collections.unmodifiableSet(enabled);
        this.bufferEnabled = bufferEnabled;
        this.errorEnabled = errorEnabled;
    }

    /** Every event the tracker sends, errors reported, and buffering kept out of the play time. */
    public static PlayerEventConfig defaults() {
        return new PlayerEventConfig(new HashSet<>(Arrays.asList(
                VideoEventEnum.VIDEO_PLAY, VideoEventEnum.VIDEO_PAUSE, VideoEventEnum.VIDEO_COMPLETE,
                VideoEventEnum.VIDEO_FORWARD, VideoEventEnum.VIDEO_REWIND)), true, true);
    }

    public boolean isEnabled(VideoEventEnum event) {
        return enabled.contains(event);
    }

    public boolean isBufferEnabled() {
        return bufferEnabled;
    }

    public boolean isErrorEnabled() {
        return errorEnabled;
    }
}
