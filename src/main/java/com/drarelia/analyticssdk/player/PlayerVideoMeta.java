package com.drarelia.analyticssdk.player;

import com.drarelia.analyticssdk.enums.VideoContentTypeEnum;

/**
 * The video that PlayerTracker reports on, as the app describes it.
 */
public final class PlayerVideoMeta {
    public final String videoId;
    public final String videoTitle;
    public final String videoTypeId;
    public final String videoTypeName;
    public final String videoTagKey;
    public final String videoTagName;
    public final VideoContentTypeEnum videoContentType;
    public final String mediaId;
    public final String recommendTraceId;

    public PlayerVideoMeta(String videoId, String videoTitle, String videoTypeId, String videoTypeName,
                           String videoTagKey, String videoTagName, VideoContentTypeEnum videoContentType,
                           String mediaId, String recommendTraceId) {
        this.videoId = videoId;
        this.videoTitle = videoTitle;
        this.videoTypeId = videoTypeId;
        this.videoTypeName = videoTypeName;
        this.videoTagKey = videoTagKey;
        this.videoTagName = videoTagName;
        this.videoContentType = videoContentType;
        this.mediaId = mediaId;
        this.recommendTraceId = recommendTraceId;
    }

    /** No video known: empty fields and the plain video content type. */
    public static PlayerVideoMeta empty() {
        return new PlayerVideoMeta("", "", "", "", "", "", VideoContentTypeEnum.VIDEO, "", "");
    }
}
