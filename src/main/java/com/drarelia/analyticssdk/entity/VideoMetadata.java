/*
 * Holds the six strings that describe the video a video event is about. The public final fields
 * are set only by the constructor, which checks nothing, so nulls pass through.
 */
package com.drarelia.analyticssdk.entity;

/**
 * The video that a VideoEvent is about.
 */
public class VideoMetadata {
    public final String videoId;
    public final String videoTitle;
    public final String videoTypeId;
    public final String videoTypeName;
    public final String videoTagKey;
    public final String videoTagName;

    public VideoMetadata(String videoId, String videoTitle, String videoTypeId, String videoTypeName,
                         String videoTagKey, String videoTagName) {
        this.videoId = videoId;
        this.videoTitle = videoTitle;
        this.videoTypeId = videoTypeId;
        this.videoTypeName = videoTypeName;
        this.videoTagKey = videoTagKey;
        this.videoTagName = videoTagName;
    }
}
